// Stands in for: the console's frame rings (ConsoleRingsPort) — the per-emplacement buffers that
// hold the received video and play it out late. Prints what it is told.
package evvirel.videodelay.stubs

import evvirel.videodelay.domain.CaptureProfile
import evvirel.videodelay.domain.ClockEstimate
import evvirel.videodelay.domain.ConsoleRingsPort
import evvirel.videodelay.domain.EmplacementID
import evvirel.videodelay.domain.RingBudget
import evvirel.videodelay.domain.TickSpan

/** The rings, one line per call to [print]. */
class ConsoleRings(private val print: (String) -> Unit) : ConsoleRingsPort {
    override fun open(emplacement: EmplacementID, budget: RingBudget, profile: CaptureProfile) =
        print("rings: open($emplacement, $budget, $profile)")

    override fun close(emplacement: EmplacementID) = print("rings: close($emplacement)")

    override fun reset(emplacement: EmplacementID) = print("rings: reset($emplacement)")

    override fun setDelay(delay: TickSpan, emplacement: EmplacementID) =
        print("rings: setDelay(${delay.seconds} s, $emplacement)")

    override fun setClockOffset(estimate: ClockEstimate, emplacement: EmplacementID) =
        print("rings: setClockOffset($estimate, $emplacement)")

    override fun setRotation(degrees: Long, emplacement: EmplacementID) =
        print("rings: setRotation($degrees, $emplacement)")
}
