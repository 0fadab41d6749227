package evvirel.videodelay.application

import evvirel.videodelay.domain.ConsoleAnnouncement
import evvirel.videodelay.domain.ConsoleEffect
import evvirel.videodelay.domain.ConsoleEvent
import evvirel.videodelay.domain.ConsoleLinkPort
import evvirel.videodelay.domain.ConsoleRingsPort
import evvirel.videodelay.domain.ConsoleState
import evvirel.videodelay.domain.EmplacementID
import evvirel.videodelay.domain.KeyMaterial
import evvirel.videodelay.domain.LinkHealth
import evvirel.videodelay.domain.LocalCamerasPort
import evvirel.videodelay.domain.NoLocalCameras
import evvirel.videodelay.domain.Ticks

/**
 * Performs Console effects through the link, ring and local-camera ports; what the ports
 * report comes back as events through [onLinkEvent].
 *
 * Announcements are handed to [announce] as [ConsoleAnnouncement]s.
 */
class ConsoleEffectInterpreter(
    private val link: ConsoleLinkPort,
    private val rings: ConsoleRingsPort,
    private val cameras: LocalCamerasPort = NoLocalCameras(),
) {
    /** Receives the Console's announcements; null = skipped. */
    var announce: ((ConsoleAnnouncement) -> Unit)? = null

    /** The keep-screen-awake note — absent until the owner wires one (null = skipped). */
    var holdDisplayAwake: ((Boolean) -> Unit)? = null

    fun perform(effects: List<ConsoleEffect>, state: ConsoleState) =
        effects.forEach { perform(it, state) }

    private fun perform(effect: ConsoleEffect, state: ConsoleState) {
        when (effect) {
            is ConsoleEffect.advertise -> link.setDiscoverable(
                true, KeyMaterial(state.code, state.consoleID), effect.record)
            ConsoleEffect.stopAdvertising -> link.setDiscoverable(
                false, KeyMaterial(state.code, state.consoleID), state.advertisement)
            is ConsoleEffect.accept -> link.accept(effect.peer, effect.into, effect.config)
            is ConsoleEffect.reject -> link.reject(effect.peer, effect.code)
            is ConsoleEffect.disconnect -> link.disconnect(effect.emplacement, effect.code)
            is ConsoleEffect.dropAllPeers -> link.dropAll(effect.code)
            is ConsoleEffect.send -> link.send(effect.message, effect.emplacement)
            is ConsoleEffect.openRing -> rings.open(
                effect.emplacement, effect.budget, effect.profile)
            is ConsoleEffect.closeRing -> rings.close(effect.emplacement)
            is ConsoleEffect.resetStream -> rings.reset(effect.emplacement)
            is ConsoleEffect.setDelay -> rings.setDelay(effect.delay, effect.emplacement)
            is ConsoleEffect.applyClockOffset ->
                rings.setClockOffset(effect.estimate, effect.emplacement)
            is ConsoleEffect.applyRotation ->
                rings.setRotation(effect.rotation, effect.emplacement)
            is ConsoleEffect.startCamera -> cameras.start(
                effect.camera, effect.into, effect.profile)
            is ConsoleEffect.stopCamera -> cameras.stop(effect.camera)
            is ConsoleEffect.holdDisplayAwake -> holdDisplayAwake?.invoke(effect.on)
            is ConsoleEffect.announce -> announce?.invoke(effect.announcement)
        }
    }

    /** The link and the cameras share one tick. */
    fun tick(now: Ticks) {
        link.tick(now)
        cameras.tick(now)
    }

    /** The service name the link resolved, if any. */
    fun resolvedService(): String? = link.resolvedService()

    /** A local camera's link answers for itself through the camera port; every other peer's
     *  health is the link's. */
    fun health(emplacement: EmplacementID, state: ConsoleState): LinkHealth {
        val identity = state.emplacements[emplacement]!!.link.peer
        return if (identity != null && identity.isLocalCamera)
            cameras.health(identity.deviceID)
        else link.health(emplacement)
    }

    fun onLinkEvent(handler: (ConsoleEvent) -> Unit) {
        link.onEvent(handler)
        cameras.onEvent(handler)
    }
}
