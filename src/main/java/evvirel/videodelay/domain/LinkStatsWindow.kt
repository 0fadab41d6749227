package evvirel.videodelay.domain

import kotlin.math.max

/**
 * A rolling window of per-second link counters (one minute by default): bits/sec
 * averaged over the window, and the frames lost *on this link* within it.
 *
 * It is a ring over whole seconds: [note] credits activity to the second its clock
 * reports, and every query sums exactly the seconds actually inside the named
 * window — so a quiet window reads zero, not a stale burst.
 */
class LinkStatsWindow private constructor(
    private val seconds: LongArray,
    private val bytes: LongArray,
    private val delivered: LongArray,
    private val lost: LongArray,
    private val missing: LongArray,
    private val rejected: LongArray,
    private val span: Int,
) {
    constructor(seconds: Long = 60) : this(max(1L, seconds).toInt()) {
        // `this(Int)` allocates the slots; the real storage is always the
        // copy-shaped primary constructor.
    }

    private constructor(span: Int) : this(
        seconds = LongArray(span) { Long.MIN_VALUE },
        bytes = LongArray(span),
        delivered = LongArray(span),
        lost = LongArray(span),
        missing = LongArray(span),
        rejected = LongArray(span),
        span = span,
    )

    /** Adds one second's activity to the slot its clock selects, rolling stale slots. */
    fun note(
        second: Long,
        bytes: Long = 0,
        delivered: Long = 0,
        lost: Long = 0,
        missing: Long = 0,
        rejected: Long = 0,
    ) {
        val slot = second.mod(span.toLong()).toInt()
        if (this.seconds[slot] > second) return // a late note from before the slot's own current second
        if (this.seconds[slot] != second) {
            this.seconds[slot] = second
            this.bytes[slot] = 0
            this.delivered[slot] = 0
            this.lost[slot] = 0
            this.missing[slot] = 0
            this.rejected[slot] = 0
        }
        this.bytes[slot] += bytes
        this.delivered[slot] += delivered
        this.lost[slot] += lost
        this.missing[slot] += missing
        this.rejected[slot] += rejected
    }

    /** Frames lost on this link across the window ending at [endingAt]. */
    fun lostFrames(endingAt: Long): Long = total(endingAt, lost)

    /** Frames delivered across the window ending at [endingAt]. */
    fun deliveredFrames(endingAt: Long): Long = total(endingAt, delivered)

    /** Media datagrams missing on this link across the window ending at [endingAt]. */
    fun lostDatagrams(endingAt: Long): Long = total(endingAt, missing)

    /** Datagrams this link refused across the window ending at [endingAt]. */
    fun refusedDatagrams(endingAt: Long): Long = total(endingAt, rejected)

    /** The link's average ingest rate across the window ending at [endingAt]. */
    fun bitsPerSecond(endingAt: Long): Long = total(endingAt, bytes) * 8 / span

    private fun total(endingAt: Long, field: LongArray): Long {
        val window = endingAt - span + 1
        var sum = 0L
        for (slot in 0 until span) if (seconds[slot] in window..endingAt) sum += field[slot]
        return sum
    }

    fun copy(): LinkStatsWindow = LinkStatsWindow(
        seconds = seconds.copyOf(),
        bytes = bytes.copyOf(),
        delivered = delivered.copyOf(),
        lost = lost.copyOf(),
        missing = missing.copyOf(),
        rejected = rejected.copyOf(),
        span = span,
    )

    override fun equals(other: Any?): Boolean =
        other is LinkStatsWindow && other.span == span &&
            other.seconds.contentEquals(seconds) && other.bytes.contentEquals(bytes) &&
            other.delivered.contentEquals(delivered) && other.lost.contentEquals(lost) &&
            other.missing.contentEquals(missing) && other.rejected.contentEquals(rejected)

    override fun hashCode(): Int =
        ((((((span * 31 + seconds.contentHashCode()) * 31 + bytes.contentHashCode()) * 31 +
            delivered.contentHashCode()) * 31 + lost.contentHashCode()) * 31 +
            missing.contentHashCode()) * 31 + rejected.contentHashCode())

    override fun toString(): String = "LinkStatsWindow(span=$span)"
}
