package evvirel.videodelay.domain

/**
 * The per-emplacement rings driven by the console: opening, closing and
 * resetting them, and setting their delay, clock offset and rotation.
 */
interface ConsoleRingsPort {
    fun open(emplacement: EmplacementID, budget: RingBudget, profile: CaptureProfile)
    fun close(emplacement: EmplacementID)
    fun reset(emplacement: EmplacementID)
    fun setDelay(delay: TickSpan, emplacement: EmplacementID)
    fun setClockOffset(estimate: ClockEstimate, emplacement: EmplacementID)
    fun setRotation(degrees: Long, emplacement: EmplacementID)
}
