package evvirel.videodelay.domain

/**
 * Decides when the playback cursor should jump and where it should land.
 */
object DropPolicy {
    /** Lag beyond which [recovery] moves the cursor to the sync slot. */
    val catchUpThreshold: TickSpan = TickSpan.seconds(0.5)

    /** Drift beyond which [hasDrifted] reports true. */
    val driftTolerance: TickSpan = TickSpan.seconds(0.35)

    /**
     * Landing spot, or null for no recovery: the [SampleIndex] sync slot for
     * [timebaseNow] once the cursor lags it by more than [threshold].
     */
    fun recovery(
        index: SampleIndex,
        cursorPTS: Ticks,
        timebaseNow: Ticks,
        threshold: TickSpan = catchUpThreshold,
    ): Slot? {
        val lag = timebaseNow - cursorPTS
        if (lag <= threshold) return null
        return index.syncSlot(timebaseNow)
    }

    /**
     * Drift correction criterion: the cursor is off the timebase, in either
     * direction, by more than [tolerance].
     */
    fun hasDrifted(
        cursorPTS: Ticks,
        timebaseNow: Ticks,
        tolerance: TickSpan = driftTolerance,
    ): Boolean = (timebaseNow - cursorPTS).magnitude > tolerance
}
