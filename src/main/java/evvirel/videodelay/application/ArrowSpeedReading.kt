/*
 * Closed set of four reading outcomes, so a when over it needs no else branch; only measured and
 * abstained carry data.
 */
package evvirel.videodelay.application

import evvirel.videodelay.domain.ArrowFlight
import evvirel.videodelay.domain.ArrowSoundAbstention

/** Outcome of an arrow speed reading. */
sealed interface ArrowSpeedReading {
    data class measured(
        val flight: ArrowFlight,
    ) : ArrowSpeedReading

    data class abstained(
        val reason: ArrowSoundAbstention,
    ) : ArrowSpeedReading

    /**
     * A data object has no fields, so every needsSetup is equal.
     */
    data object needsSetup : ArrowSpeedReading

    data object unavailable : ArrowSpeedReading
}
