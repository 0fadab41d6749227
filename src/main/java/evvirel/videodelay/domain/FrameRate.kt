package evvirel.videodelay.domain

/** The capture frame rates, in frames per second. */
enum class FrameRate(val rawValue: Long) {
    fps30(30),
    fps60(60),
    fps120(120),
    fps240(240),
    ;

    /** This rate's relative share of the bitrate budget. */
    internal val bitrateWeight: Long
        get() = when (this) {
            // 240 fps gets three times the share of 30 fps (6 versus 2).
            fps30 -> 2
            fps60 -> 3
            fps120 -> 4
            fps240 -> 6
        }

    /**
     * Whether this rate may be chosen at quality [at]: 120 and 240 fps are offered only up to
     * [highestAt120] and [highestAt240].
     */
    fun isOffered(at: VideoQuality): Boolean = when (this) {
        fps30, fps60 -> true
        // Quality is ranked only by rawValue here, so a larger rawValue counts as higher.
        fps120 -> at.rawValue <= highestAt120.rawValue
        fps240 -> at.rawValue <= highestAt240.rawValue
    }

    companion object {
        val recordChoices: List<FrameRate> = entries
        val delayedChoices: List<FrameRate> = listOf(fps30, fps60)

        /** Highest quality at which 120 fps is offered. */
        val highestAt120 = VideoQuality.p1080

        /** Highest quality at which 240 fps is offered. */
        val highestAt240 = VideoQuality.p720

        /**
         * Returns null for any value that is not one of the four rates.
         */
        fun fromRaw(raw: Long): FrameRate? = entries.firstOrNull { it.rawValue == raw }
    }
}
