// Stands in for: the console's own lenses (LocalCamerasPort) — the machine's built-in camera. Lists
// one camera, and "starts" it into the emplacement it is given at once.
package evvirel.videodelay.stubs

import evvirel.videodelay.domain.CaptureProfile
import evvirel.videodelay.domain.ConsoleEvent
import evvirel.videodelay.domain.EmplacementID
import evvirel.videodelay.domain.LinkHealth
import evvirel.videodelay.domain.LocalCamera
import evvirel.videodelay.domain.LocalCamerasPort
import evvirel.videodelay.domain.Ticks
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** One built-in camera; its events reach the handler on [scope], one line per call goes to [print]
 *  (but the health and tick polls). */
class ConsoleLocalCameras(
    private val scope: CoroutineScope,
    private val print: (String) -> Unit,
) : LocalCamerasPort {
    /** The one lens, under the same id at every launch. */
    private val camera = LocalCamera(Uuid.parse("5a1e0000-0000-4000-8000-000000000001"), "Built-in camera")
    private var handler: (ConsoleEvent) -> Unit = {}

    override fun start(camera: Uuid, emplacement: EmplacementID, profile: CaptureProfile) {
        print("cameras: start($camera, into=$emplacement, $profile)")
        val found = camera == this.camera.id
        scope.launch {
            handler(if (found) ConsoleEvent.cameraStarted(emplacement) else ConsoleEvent.cameraFailed(emplacement))
        }
    }

    override fun stop(camera: Uuid) {
        print("cameras: stop($camera)")
    }

    override fun health(camera: Uuid): LinkHealth = LinkHealth()

    override fun tick(now: Ticks) {}

    /** Lists the one camera as soon as someone listens. */
    override fun onEvent(handler: (ConsoleEvent) -> Unit) {
        print("cameras: onEvent")
        this.handler = handler
        scope.launch { handler(ConsoleEvent.camerasChanged(listOf(camera))) }
    }
}
