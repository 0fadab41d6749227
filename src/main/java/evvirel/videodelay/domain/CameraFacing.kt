/*
 * Lists the two camera sides; fromRaw looks one up by its raw string, giving null when none
 * matches, and flipped swaps them.
 */
package evvirel.videodelay.domain

enum class CameraFacing(val rawValue: String) {
    back("back"),

    front("front");

    val flipped: CameraFacing
        get() = if (this == back) front else back

    companion object {
        val allCases: List<CameraFacing> = entries

        fun fromRaw(raw: String): CameraFacing? = entries.firstOrNull { it.rawValue == raw }
    }
}
