package evvirel.videodelay.domain

/** What an append did to the buffer. */
class AppendResult(
    /** Where the packet landed. */
    val appended: Slot,
    val evictedLower: Long,
    val evictedUpper: Long,
) {
    /** Packets whose storage was reclaimed. */
    val evicted: LongRange
        get() = evictedLower until evictedUpper

    override fun equals(other: Any?): Boolean =
        other is AppendResult &&
            other.appended == appended &&
            other.evictedLower == evictedLower &&
            other.evictedUpper == evictedUpper

    override fun hashCode(): Int =
        (appended.hashCode() * 31 + evictedLower.hashCode()) * 31 + evictedUpper.hashCode()

    override fun toString(): String =
        "AppendResult(appended=$appended, evicted=[$evictedLower, $evictedUpper))"
}
