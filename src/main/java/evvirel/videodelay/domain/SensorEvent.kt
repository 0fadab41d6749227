/*
 * Defines the closed set of events a sensor reacts to, covering discovery, pairing, link health,
 * rotation, foreground state and clock ticks. Cases that carry no data are singleton objects, and
 * the rest hold their payload.
 */
package evvirel.videodelay.domain

import kotlin.uuid.Uuid

/**
 * Because the interface is sealed, the compiler can check a when over these cases for
 * exhaustiveness.
 */
sealed interface SensorEvent {
    data object appeared : SensorEvent
    data object disappeared : SensorEvent
    data object userOpenedPicker : SensorEvent
    data object userClosedPicker : SensorEvent
    data class consolesChanged(val consoles: List<DiscoveredConsole>) : SensorEvent
    data class userChoseConsole(val consoleID: Uuid, val code: PairingCode) : SensorEvent
    data class scanned(val payload: PairingPayload, val consoleID: Uuid) : SensorEvent
    data class welcomed(val attachment: SensorAttachment) : SensorEvent
    data class refused(val code: LinkErrorCode) : SensorEvent
    data object linkDropped : SensorEvent
    data class reconfigured(val spec: StartSpec) : SensorEvent
    data object consoleEnded : SensorEvent
    data object userDisconnected : SensorEvent
    data class healthSampled(val health: LinkHealth) : SensorEvent
    data class rotationChanged(val degrees: Long) : SensorEvent
    data class foregroundChanged(val isForeground: Boolean) : SensorEvent
    data class secondElapsed(val at: Ticks) : SensorEvent
}
