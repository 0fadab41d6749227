package evvirel.videodelay.domain

/** Which UI state the app is in. */
enum class Activity(val rawValue: String) {
    framing("framing"),
    delayed("delayed"),
    recording("recording");

    companion object {
        val allCases: List<Activity> = entries
        fun fromRaw(raw: String): Activity? = entries.firstOrNull { it.rawValue == raw }
    }
}
