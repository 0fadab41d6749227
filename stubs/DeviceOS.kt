// Stands in for the operating system's services: camera permission (CameraPermissionPort), the
// haptic engine (HapticPort), the screen's stay-awake flag (IdlePort), the thermal and low-power
// state (ThermalPort) and network reachability (ReachabilityPort).
package evvirel.videodelay.stubs

import evvirel.videodelay.domain.CameraPermission
import evvirel.videodelay.domain.CameraPermissionPort
import evvirel.videodelay.domain.Haptic
import evvirel.videodelay.domain.HapticPort
import evvirel.videodelay.domain.IdlePort
import evvirel.videodelay.domain.ReachabilityPort
import evvirel.videodelay.domain.ThermalLevel
import evvirel.videodelay.domain.ThermalPort

/**
 * The device's OS, settable the way a user or the weather would change it: [permission] is what
 * asking for the camera answers (granted by default), [online] the network, [change] the heat
 * and low-power mode (observers are told).
 */
class DeviceOS(
    var permission: CameraPermission = CameraPermission.granted,
    private val online: Boolean = true,
) : CameraPermissionPort, HapticPort, IdlePort, ThermalPort, ReachabilityPort {
    override var level = ThermalLevel.nominal
        private set
    override var isLowPower = false
        private set
    private val observers = mutableListOf<(ThermalLevel, Boolean) -> Unit>()

    override fun current(): CameraPermission = permission.also { println("[os] camera permission: $it") }

    override suspend fun request(): CameraPermission {
        println("[os] camera permission asked: $permission")
        return permission
    }

    override fun play(haptic: Haptic) = println("[os] haptic $haptic")

    override fun setHeld(held: Boolean) = println("[os] screen ${if (held) "kept awake" else "may sleep"}")

    override fun observe(handler: (ThermalLevel, Boolean) -> Unit) {
        println("[os] thermal observed")
        observers += handler
    }

    /** The device heats, cools, or enters or leaves low-power mode. */
    fun change(level: ThermalLevel = this.level, lowPower: Boolean = isLowPower) {
        println("[os] thermal $level, low power $lowPower")
        this.level = level
        isLowPower = lowPower
        observers.forEach { it(level, lowPower) }
    }

    override fun isOnline(): Boolean = online.also { println("[os] online: $it") }
}
