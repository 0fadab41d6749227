package evvirel.videodelay.domain

/** Where a clip's span starts: "now", or an exact capture-clock tick. */
sealed interface ClipStart {
    data object now : ClipStart
    /** Fill from this capture-clock tick. */
    data class from(val at: Ticks) : ClipStart
}
