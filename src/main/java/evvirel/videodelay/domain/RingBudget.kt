package evvirel.videodelay.domain

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * How big the delay ring has to be to keep a given delay at a given
 * [CaptureProfile]'s quality.
 *
 * The covered span is the delay plus [spanHeadroom]. Because the longest delay
 * is keyed to the profile's bitrate, stepping quality down grows the span the
 * ring can cover within [byteCeiling].
 */
@ConsistentCopyVisibility
data class RingBudget private constructor(
    /** Bounded frames the ring keeps, rounded up to a power of two. */
    val capacity: Long,
    /** The span behind the live edge the ring covers. */
    val maxSpan: TickSpan,
    /** Approximate memory the ring holds. */
    val maxBytes: Long,
) {
    companion object {
        // region Ceilings

        /** Memory ceiling for the ring, 160 MiB. */
        const val byteCeiling: Long = 160L * 1024 * 1024

        /** Span added past the delay the ring has to cover. */
        val spanHeadroom: TickSpan = TickSpan.seconds(5.0)

        // endregion

        /** Budget for a ring covering the longest delay at [CaptureProfile.standard]. */
        val standard: RingBudget by lazy { covering(CaptureProfile.standard) }

        /** Builds a budget, rounding [capacity] up to a power of two (at least 1, at most 2^62). */
        operator fun invoke(
            capacity: Long,
            maxSpan: TickSpan,
            maxBytes: Long,
        ): RingBudget {
            val largest = 1L shl 62
            var size = 1L
            // Doubling stops at 2^62 because one more shift overflows a Long into a negative
            // value. A capacity of 300 becomes 512, and zero or less becomes 1.
            while (size < min(max(1L, capacity), largest)) {
                size = size shl 1
            }
            return RingBudget(size, maxSpan, maxBytes)
        }

        /**
         * The longest delay a [profile] stream buffers within [ceiling] bytes.
         *
         * Buffer size is bitrate × time, so the delay the ring can hold scales
         * inversely with the bitrate, less [spanHeadroom]. The bytes per second
         * are the bitrate in bytes times 4/3.
         *
         * Floored at [SessionState.minimumDelay] and capped at [SessionState.maximumDelay].
         */
        fun longestDelay(
            profile: CaptureProfile,
            ceiling: Long = byteCeiling,
        ): TickSpan {
            // Bits become bytes with /8, then 4/3 is added on top. For example, 8,000,000 bps
            // gives about 1,333,333 bytes per second.
            val bytesPerSecond = profile.bitrate.toDouble() / 8 * 4 / 3
            // A zero or negative bitrate would divide by zero below, so it gets the maximum delay.
            if (bytesPerSecond <= 0) return SessionState.maximumDelay
            // 160 MiB / 1,333,333 is about 125.8, floored to 125 s. Less the 5 s headroom, that
            // leaves 120 s.
            val ceilingSeconds = floor(ceiling / bytesPerSecond)
            val affordable = TickSpan.seconds(ceilingSeconds - spanHeadroom.seconds)
            // The maximum is applied last, so it wins if the minimum ever exceeds it.
            return minOf(SessionState.maximumDelay, maxOf(SessionState.minimumDelay, affordable))
        }

        /**
         * A ring sized to [profile] covering [delay], or its [longestDelay] when
         * none is given, plus [spanHeadroom].
         */
        fun covering(
            profile: CaptureProfile,
            delay: TickSpan? = null,
        ): RingBudget {
            // A given delay is used as is and is not checked against byteCeiling.
            val target = delay ?: longestDelay(profile)
            val coverage = target + spanHeadroom
            // Rounding up keeps the frame count from falling short of the span.
            val frames = swiftInt64(ceil(coverage.seconds * profile.framesPerSecond))
            val bytes = swiftInt64(profile.bitrate.toDouble() / 8 * coverage.seconds * 4 / 3)
            return invoke(frames, coverage, bytes)
        }

        /** Span of the recording ring. */
        val recordingSpan: TickSpan = TickSpan.seconds(3.0)

        /** A ring sized to the last [recordingSpan] of [profile], without headroom. */
        fun recording(profile: CaptureProfile): RingBudget {
            val span = recordingSpan
            val frames = swiftInt64(ceil(span.seconds * profile.framesPerSecond))
            val bytes = swiftInt64(profile.bitrate.toDouble() / 8 * span.seconds * 4 / 3)
            return invoke(frames, span, bytes)
        }
    }
}
