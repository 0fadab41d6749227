package evvirel.videodelay.domain

/** Where a clip's span ends: "now", or an exact capture-clock tick. */
sealed interface ClipEnd {
    data object now : ClipEnd
    data class at(val at: Ticks) : ClipEnd
}
