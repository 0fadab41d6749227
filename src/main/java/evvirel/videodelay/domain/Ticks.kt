package evvirel.videodelay.domain

/**
 * An absolute clock position in integer nanoseconds.
 */
@JvmInline
value class Ticks(val nanoseconds: Long) : Comparable<Ticks> {
    override fun compareTo(other: Ticks): Int = nanoseconds.compareTo(other.nanoseconds)

    operator fun plus(span: TickSpan): Ticks =
        Ticks(nanoseconds + span.nanoseconds)

    operator fun minus(span: TickSpan): Ticks =
        Ticks(nanoseconds - span.nanoseconds)

    /** The signed span between two clock positions. */
    operator fun minus(other: Ticks): TickSpan =
        TickSpan(nanoseconds - other.nanoseconds)

    override fun toString(): String = "Ticks($nanoseconds)"

    companion object {
        val zero: Ticks = Ticks(0L)
    }
}
