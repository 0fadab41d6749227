package evvirel.videodelay.domain

/** A clip ready to open: its first slot, the buffer's format epoch, and what (if anything) trimmed it. */
data class ClipStartPlan(
    val first: Slot,
    val formatEpoch: UInt,
    val truncated: TruncationReason?,
)
