package evvirel.videodelay.domain

import kotlin.math.abs

/**
 * A signed span of time in integer nanoseconds.
 */
@JvmInline
value class TickSpan(val nanoseconds: Long) : Comparable<TickSpan> {
    override fun compareTo(other: TickSpan): Int = nanoseconds.compareTo(other.nanoseconds)

    /** Decimal-seconds representation. */
    val seconds: Double get() = nanoseconds.toDouble() / 1_000_000_000

    /** The absolute magnitude, saturating at `Long.MAX_VALUE`. */
    val magnitude: TickSpan
        get() = TickSpan(if (nanoseconds == Long.MIN_VALUE) Long.MAX_VALUE else abs(nanoseconds))

    operator fun plus(other: TickSpan): TickSpan = TickSpan(nanoseconds + other.nanoseconds)
    operator fun minus(other: TickSpan): TickSpan = TickSpan(nanoseconds - other.nanoseconds)

    override fun toString(): String = "TickSpan($nanoseconds)"

    companion object {
        val zero: TickSpan = TickSpan(0L)

        /**
         * Build from decimal seconds with nearest-tick rounding: non-finite
         * values map to `zero` and out-of-`Long` magnitudes clamp to the
         * appropriate bound.
         */
        fun seconds(value: Double): TickSpan {
            val scaled = swiftRounded(value * 1_000_000_000)
            if (scaled.isNaN() || scaled.isInfinite()) return zero
            if (scaled >= Long.MAX_VALUE.toDouble()) return TickSpan(Long.MAX_VALUE)
            if (scaled <= Long.MIN_VALUE.toDouble()) return TickSpan(Long.MIN_VALUE)
            return TickSpan(scaled.toLong())
        }
    }
}
