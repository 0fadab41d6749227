package evvirel.videodelay.domain

import kotlin.uuid.Uuid

/**
 * The sensor's link lifecycle.
 */
sealed interface SensorPhase {
    /** Not wanted: idle. */
    data object off : SensorPhase

    /** The picker is open and browsing. Nothing attached yet. */
    data object looking : SensorPhase

    /** A console has been chosen and the connection is in flight. */
    data class joining(val console: Uuid) : SensorPhase

    /** Joined to a console. */
    data class attached(val attachment: SensorAttachment) : SensorPhase

    /** The link dropped and the reconnect loop is waiting out its backoff before the next
     * dial. [until] is in ticks. */
    data class waiting(val until: Ticks) : SensorPhase

    /** The console turned us away. Stays away until the user picks again. */
    data class refused(val code: LinkErrorCode) : SensorPhase

    val isAttached: Boolean
        get() = when (this) { is SensorPhase.attached -> true; else -> false }

    /** Anything that commits the sensor to the link should be silenced by a teardown. */
    val isEngaged: Boolean
        get() = when (this) {
            is SensorPhase.joining, is SensorPhase.attached, is SensorPhase.waiting -> true
            SensorPhase.off, SensorPhase.looking, is SensorPhase.refused -> false
        }
}
