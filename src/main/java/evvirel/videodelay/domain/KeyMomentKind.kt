/*
 * Pairs each key-moment kind with a string raw value so it can be converted both ways.
 */
package evvirel.videodelay.domain

enum class KeyMomentKind(
    val rawValue: String,
) {
    setup("setup"),
    anchor("anchor"),
    release("release"),
    impact("impact"),
    ;

    companion object {
        /**
         * Exact, case-sensitive match on the raw value, returning null for any unknown string.
         */
        fun fromRaw(raw: String): KeyMomentKind? = entries.firstOrNull { it.rawValue == raw }

        val allCases: List<KeyMomentKind> = entries
    }
}
