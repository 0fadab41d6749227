package evvirel.videodelay.domain

import kotlin.math.max

/** Everything the capture codec needs, backend-free. */
data class CaptureProfile(
    val width: Long,
    val height: Long,
    val framesPerSecond: Long,
    val bitrate: Long,
    /** Time between keyframes. */
    val keyframeInterval: TickSpan = TickSpan.seconds(1.0),
) {
    constructor(
        quality: VideoQuality,
        frameRate: FrameRate,
        keyframeInterval: TickSpan = TickSpan.seconds(1.0),
    ) : this(
        width = quality.width,
        height = quality.height,
        framesPerSecond = frameRate.rawValue,
        bitrate = quality.bitrate(frameRate),
        keyframeInterval = keyframeInterval,
    )

    /**
     * A profile moved to another frame rate, scaling bitrate by the rate (the keyframe interval is kept).
     *
     * A matrix rate scales by the rates' bitrate weights; an off-matrix rate
     * scales by the bare ratio of the frame rates instead.
     */
    fun stepped(to: FrameRate): CaptureProfile {
        val source = FrameRate.fromRaw(framesPerSecond)
        // An off-matrix source has no weight to divide out, so the step is
        // measured by the rates themselves.
        val numerator: Long
        val denominator: Long
        if (source != null) {
            numerator = to.bitrateWeight
            denominator = source.bitrateWeight
        } else {
            numerator = to.rawValue
            denominator = max(1L, framesPerSecond)
        }
        // Saturate rather than reject when the scaled bitrate would overflow.
        val product = bitrate * numerator
        val scaled = if (product / numerator != bitrate) {
            if (bitrate > 0) Long.MAX_VALUE else 1L
        } else {
            product / denominator
        }
        return CaptureProfile(
            width = width,
            height = height,
            framesPerSecond = to.rawValue,
            bitrate = max(1L, scaled),
            keyframeInterval = keyframeInterval,
        )
    }

    /** The matrix rates strictly below the current one, highest first. */
    val lowerRates: List<FrameRate>
        get() = FrameRate.entries.reversed().filter { it.rawValue < framesPerSecond }

    companion object {
        val standard: CaptureProfile = CaptureProfile(
            quality = VideoQuality.p720,
            frameRate = FrameRate.fps30,
        )

        /** A low-cost 640×360, 15 fps profile. */
        val live: CaptureProfile = CaptureProfile(
            width = 640,
            height = 360,
            framesPerSecond = 15,
            bitrate = 1_500_000,
        )

        /** A 0.25 s keyframe interval. */
        val steppingKeyframes: TickSpan = TickSpan.seconds(0.25)
    }
}
