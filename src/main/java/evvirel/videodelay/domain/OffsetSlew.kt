package evvirel.videodelay.domain

import kotlin.math.absoluteValue

/**
 * Rate-limited transport for a clock correction.
 *
 * The first target is latched directly; later targets are approached at no
 * more than [maxMicrosecondsPerSecond] of offset per elapsed second.
 */
class OffsetSlew private constructor(
    private var latched: Boolean,
    private var current: Long,
    private var lastMicroseconds: Long,
    private var carry: Long
) {
    constructor() : this(false, 0, 0, 0)

    companion object {
        /** Slew ceiling, in microseconds of offset per second elapsed. */
        const val maxMicrosecondsPerSecond: Long = 200
        /** Longest elapsed time credited to a single step. */
        private const val longestStep: Long = 3_600_000_000
    }

    /** The offset released so far, or null before the first step. */
    val appliedMicroseconds: Long? get() = if (latched) current else null

    /** Steps the released offset toward [target] at [atMicroseconds] and returns it. */
    fun applied(target: Long, atMicroseconds: Long): Long {
        if (!latched) {
            latched = true
            current = target
            lastMicroseconds = atMicroseconds
            return current
        }
        // A clock that steps backwards credits nothing, and one long gap credits at most an hour,
        // which is 720_000 µs of offset.
        val elapsed = (atMicroseconds - lastMicroseconds).coerceIn(0, longestStep)
        lastMicroseconds = atMicroseconds
        // Carry the remainder so short steps still accumulate budget
        // instead of rounding every step to zero.
        val credit = elapsed * maxMicrosecondsPerSecond + carry
        // With 2_500 µs elapsed, credit is 500_000 and cap is 0; the next 2_500 µs raises credit
        // to 1_000_000 and releases 1 µs.
        val cap = credit / 1_000_000
        val gap = target - current
        val step = when {
            gap > 0 -> minOf(gap, cap)
            gap < 0 -> maxOf(gap, -cap)
            else -> 0
        }
        // The remainder survives only when the budget limited the step, so reaching the target
        // drops it and idle time cannot bank extra slew.
        carry = if (gap != 0L && step.absoluteValue == cap) {
            credit % 1_000_000
        } else {
            0
        }
        current += step
        return current
    }

    /** Relatch after a clock-domain reset; the next step starts there. */
    fun relatch(to: Long, atMicroseconds: Long) {
        latched = true
        current = to
        lastMicroseconds = atMicroseconds
        // Clearing carry keeps leftover budget from the old clock domain out of the next step.
        carry = 0
    }

    fun copy(): OffsetSlew = OffsetSlew(latched, current, lastMicroseconds, carry)

    override fun equals(other: Any?): Boolean =
        other is OffsetSlew && other.latched == latched && other.current == current &&
            other.lastMicroseconds == lastMicroseconds && other.carry == carry

    override fun hashCode(): Int =
        ((latched.hashCode() * 31 + current.hashCode()) * 31 + lastMicroseconds.hashCode()) * 31 +
            carry.hashCode()

    override fun toString(): String =
        if (latched) "OffsetSlew(current=$current, last=$lastMicroseconds, carry=$carry)"
        else "OffsetSlew(unlatched)"
}
