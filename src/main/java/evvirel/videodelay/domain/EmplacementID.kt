/*
 * Defines four slot IDs that are parsed from Long values 1 to 4.
 */
package evvirel.videodelay.domain

enum class EmplacementID(val rawValue: Long) {
    one(1),
    two(2),
    three(3),
    four(4),
    ;

    companion object {
        val allCases: List<EmplacementID> = entries

        /**
         * Indexes by position, so raw 3 returns allCases[2], three. Any other value returns null.
         */
        fun fromRaw(raw: Long): EmplacementID? = if (raw in 1L..4L) allCases[raw.toInt() - 1] else null
    }
}
