package evvirel.videodelay.domain

/** The video quality tiers. The rawValue is its height in pixels. The actual bitrates follow the frame rate (see [bitrate]). */
enum class VideoQuality(val rawValue: Long) {
    p720(720),
    p1080(1080),
    p2160(2160),
    ;

    val label: String
        get() = when (this) {
            p720 -> "720p"
            p1080 -> "1080p"
            p2160 -> "4K"
        }

    val height: Long get() = rawValue
    val width: Long get() = rawValue * 16 / 9

    /** The video bitrate (bits/s) for a frame rate: the base @30 bitrates, modulated by [FrameRate.bitrateWeight]. */
    fun bitrate(at: FrameRate): Long {
        val base = when (this) {
            p720 -> 4_000_000L
            p1080 -> 8_000_000L
            p2160 -> 25_000_000L
        }
        return base * at.bitrateWeight / FrameRate.fps30.bitrateWeight
    }

    companion object {
        fun fromRaw(raw: Long): VideoQuality? = VideoQuality.entries.firstOrNull { it.rawValue == raw }
    }
}
