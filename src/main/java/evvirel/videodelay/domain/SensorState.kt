package evvirel.videodelay.domain

import kotlin.uuid.Uuid

/** Everything the sensor shows and decides on. */
data class SensorState(
    val deviceID: Uuid,
    val deviceName: String,
    val phase: SensorPhase = SensorPhase.off,
    val consoles: List<DiscoveredConsole> = emptyList(),
    val code: PairingCode? = null,
    val attempts: Long = 0,
    val hasAttached: Boolean = false,
    /** The console this device waits to reconnect to. */
    val reconnectTarget: Uuid? = null,
    val health: LinkHealth = LinkHealth(),
    val rotation: Long = 0,
    val clock: Ticks = Ticks.zero,
) {
    /** The console this device is on, or set to be — the state can point
     *  somewhere before the link is up. */
    val consoleID: Uuid?
        get() = when (val p = phase) {
            // Off, looking or refused name no console. Waiting falls back to reconnectTarget,
            // which may still be null.
            SensorPhase.off,
            SensorPhase.looking,
            is SensorPhase.refused -> null
            is SensorPhase.joining -> p.console
            is SensorPhase.attached -> p.attachment.consoleID
            is SensorPhase.waiting -> reconnectTarget
        }

    /**
     * Set only while attached, so joining or waiting can have a consoleID but no attachment.
     */
    val attachment: SensorAttachment?
        get() = (phase as? SensorPhase.attached)?.attachment
}
