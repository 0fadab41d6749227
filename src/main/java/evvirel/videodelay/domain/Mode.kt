package evvirel.videodelay.domain

/**
 * Processing mode.
 *
 * One of two behaviours, never a mix.
 */
enum class Mode(val rawValue: String) {
    delayed("delayed"),

    live("live");

    companion object {
        val allCases: List<Mode> = entries

        fun fromRaw(raw: String): Mode? = entries.firstOrNull { it.rawValue == raw }
    }
}
