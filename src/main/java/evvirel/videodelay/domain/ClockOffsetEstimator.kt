/*
 * Keeps a ring of recent clock probes and estimates the offset from the one with the shortest
 * round trip. add filters and stores probes, estimate reads them, and reset empties the ring.
 */
package evvirel.videodelay.domain

import kotlin.math.max

class ClockOffsetEstimator private constructor(
    private val samples: Array<ClockProbe>,
    private val window: Int,
    private var next: Int,
    private var filled: Int,
) {
    /**
     * Windows below 1 are clamped to 1. Slots start as all-zero placeholders that estimate never
     * reads.
     */
    constructor(window: Long = 5) : this(
        Array(max(1L, window).toInt()) { ClockProbe(0, 0, 0, 0) },
        max(1L, window).toInt(),
        0,
        0,
    )

    companion object {
        const val maxUsableRoundTripMicroseconds = 500_000L
        val warmProbeInterval = TickSpan.seconds(2.0)
        val steadyProbeInterval = TickSpan.seconds(10.0)
        val warmupWindow = TickSpan.seconds(30.0)

        // Probes every 2 seconds during the first 30 seconds after connecting, then every 10
        // seconds.
        fun probeInterval(sinceConnected: TickSpan): TickSpan =
            if (sinceConnected < warmupWindow) warmProbeInterval else steadyProbeInterval
    }

    fun add(probe: ClockProbe): Boolean {
        val roundTrip = probe.roundTripMicroseconds
        // Negative round trips and any above half a second are rejected without being stored.
        if (roundTrip !in 0..maxUsableRoundTripMicroseconds) {
            return false
        }
        samples[next] = probe
        // With window 5, the seventh accepted probe lands in slot 1 and leaves next at 2, while
        // filled stays capped at 5.
        next = (next + 1) % window
        filled = minOf(filled + 1, window)
        return true
    }

    // Picks the sample with the shortest round trip; half of that round trip is the uncertainty.
    val estimate: ClockEstimate?
        get() {
            if (filled <= 0) {
                return null
            }
            var best = samples[0]
            for (index in 1 until filled) {
                if (samples[index].roundTripMicroseconds < best.roundTripMicroseconds) {
                    best = samples[index]
                }
            }
            return ClockEstimate(best.offsetMicroseconds, best.roundTripMicroseconds / 2)
        }

    /**
     * Slots are not cleared. Estimate ignores them because it reads only the first filled entries.
     */
    fun reset() {
        filled = 0
        next = 0
    }

    fun copy(): ClockOffsetEstimator =
        ClockOffsetEstimator(samples.copyOf(), window, next, filled)

    override fun equals(other: Any?): Boolean =
        other is ClockOffsetEstimator && other.window == window &&
            other.next == next && other.filled == filled &&
            other.samples.contentEquals(samples)

    override fun hashCode(): Int =
        ((samples.contentHashCode() * 31 + window) * 31 + next) * 31 + filled

    override fun toString(): String =
        "ClockOffsetEstimator(window=$window, next=$next, filled=$filled)"
}
