package evvirel.videodelay.domain

/**
 * Too many failed attempts inside a minute lock out for a minute.
 */
class AuthThrottle private constructor(
    /** Failure times, kept in a fixed ring. */
    private val stamps: LongArray,
    private val next: Int,
    private val filled: Int,
    /** When the latest lockout ends; `null` when there has been none since the last reset. */
    private val lockedUntil: Ticks?,
) {
    constructor() : this(LongArray(maxFailures.toInt()), 0, 0, null)

    fun isLocked(at: Ticks): Boolean = lockedUntil?.let { at < it } ?: false

    val lockEnds: Ticks?
        get() = lockedUntil

    data class Noted(val throttle: AuthThrottle, val until: Ticks?)

    fun noteFailure(at: Ticks): Noted {
        val size = maxFailures.toInt()
        val slots = stamps.copyOf()
        slots[next] = at.nanoseconds
        val nextSlot = (next + 1) % size
        val count = minOf(filled + 1, size)

        if (count != size) {
            return Noted(AuthThrottle(slots, nextSlot, count, lockedUntil), until = null)
        }
        // Failures older than the window no longer count.
        val recent = (0 until count).count { at - Ticks(slots[it]) <= window }
        if (recent != size) {
            return Noted(AuthThrottle(slots, nextSlot, count, lockedUntil), until = null)
        }
        val ends = at + lockout
        // A lockout starts the count over.
        return Noted(AuthThrottle(slots, 0, 0, ends), until = ends)
    }

    /** Clears the failures and any lockout. */
    fun reset(): AuthThrottle = AuthThrottle(stamps, 0, 0, null)

    /** Oldest first. */
    val recentFailures: List<Ticks>
        get() = if (filled != maxFailures.toInt()) {
            (0 until filled).map { Ticks(stamps[it]) }
        } else {
            (0 until filled).map { Ticks(stamps[(next + it) % maxFailures.toInt()]) }
        }

    override fun equals(other: Any?): Boolean =
        other is AuthThrottle && stamps.contentEquals(other.stamps) &&
            other.next == next && other.filled == filled && other.lockedUntil == lockedUntil

    override fun hashCode(): Int =
        ((stamps.contentHashCode() * 31 + next) * 31 + filled) * 31 + (lockedUntil?.hashCode() ?: 0)

    override fun toString() = "AuthThrottle(recentFailures=$recentFailures, lockEnds=$lockEnds)"

    companion object {
        const val maxFailures = 5L

        val window = TickSpan.seconds(60.0)
        val lockout = TickSpan.seconds(60.0)
    }
}
