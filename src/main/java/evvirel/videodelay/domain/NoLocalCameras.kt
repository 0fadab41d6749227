package evvirel.videodelay.domain

import kotlin.uuid.Uuid

/** Inert cameras for a console with no local lenses: nothing starts and no
 *  events are reported. */
class NoLocalCameras : LocalCamerasPort {
    override fun start(camera: Uuid, emplacement: EmplacementID, profile: CaptureProfile) {}
    override fun stop(camera: Uuid) {}
    override fun health(camera: Uuid): LinkHealth = LinkHealth()
    override fun tick(now: Ticks) {}
    override fun onEvent(handler: (ConsoleEvent) -> Unit) {}
}
