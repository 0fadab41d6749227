package evvirel.videodelay.domain

import kotlin.math.max

/**
 * A rung on the degradation ladder — how far the encoder has been stepped down
 * from a base [CaptureProfile].
 */
enum class Rung(val rawValue: Long) {
    /** The base profile unchanged. */
    full(0),
    /** Same frame rate, five-eighths bitrate. */
    easedBitrate(1),
    /** Two-thirds frame rate, half bitrate. */
    reducedRate(2),
    /** The floor — half frame rate, three-eighths bitrate. */
    minimal(3);

    /** The concrete profile this rung requests, derived from the base request. */
    fun profile(base: CaptureProfile): CaptureProfile {
        val framesPerSecond: Long
        val bitrate: Long
        when (this) {
            full -> {
                framesPerSecond = base.framesPerSecond
                bitrate = base.bitrate
            }
            easedBitrate -> {
                framesPerSecond = base.framesPerSecond
                bitrate = fraction(base.bitrate, 5, 8)
            }
            reducedRate -> {
                framesPerSecond = fraction(base.framesPerSecond, 2, 3)
                bitrate = base.bitrate / 2
            }
            minimal -> {
                framesPerSecond = base.framesPerSecond / 2
                bitrate = fraction(base.bitrate, 3, 8)
            }
        }
        return CaptureProfile(
            width = base.width,
            height = base.height,
            framesPerSecond = max(1, framesPerSecond),
            bitrate = max(1, bitrate),
            keyframeInterval = base.keyframeInterval,
        )
    }

    /**
     * `value * numerator / denominator` without intermediate overflow. Splitting the
     * division (`(v/d)·n + (v%d)·n/d`) keeps every product well inside `Long` range.
     */
    private fun fraction(value: Long, numerator: Long, denominator: Long): Long =
        value / denominator * numerator + value % denominator * numerator / denominator

    /** True once the frame rate itself has been lowered, not just the bitrate. */
    val dropsFrameRate: Boolean
        get() = when (this) {
            full, easedBitrate -> false
            reducedRate, minimal -> true
        }

    /** This rung applied to [CaptureProfile.standard]. */
    val profile: CaptureProfile
        get() = profile(CaptureProfile.standard)

    companion object {
        /** Resolves a stored [rawValue] back to a rung, or null if it doesn't match. */
        fun fromRaw(raw: Long): Rung? = entries.firstOrNull { it.rawValue == raw }
    }
}
