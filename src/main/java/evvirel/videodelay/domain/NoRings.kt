/*
 * Satisfies ConsoleRingsPort with empty, stateless bodies, so no call order is needed and settings
 * never persist.
 */
package evvirel.videodelay.domain

/** Inert rings: commands are accepted and dropped. */
class NoRings : ConsoleRingsPort {
    /**
     * The budget and profile are ignored; no ring is allocated.
     */
    override fun open(emplacement: EmplacementID, budget: RingBudget, profile: CaptureProfile) {}
    override fun close(emplacement: EmplacementID) {}
    override fun reset(emplacement: EmplacementID) {}
    override fun setDelay(delay: TickSpan, emplacement: EmplacementID) {}
    override fun setClockOffset(estimate: ClockEstimate, emplacement: EmplacementID) {}
    override fun setRotation(degrees: Long, emplacement: EmplacementID) {}
}
