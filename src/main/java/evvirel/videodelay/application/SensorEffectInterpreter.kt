package evvirel.videodelay.application

import evvirel.videodelay.domain.Haptic
import evvirel.videodelay.domain.LinkHealth
import evvirel.videodelay.domain.SensorAnnouncement
import evvirel.videodelay.domain.SensorAttachment
import evvirel.videodelay.domain.SensorEffect
import evvirel.videodelay.domain.SensorEvent
import evvirel.videodelay.domain.SensorLinkPort
import evvirel.videodelay.domain.Ticks
import kotlin.uuid.Uuid

/**
 * Applies the sensor stage's [SensorEffect] values to the link. The reducer decides; the link obeys. The host
 * also reaches the link's health, console id, tick and event delivery through here.
 */
class SensorEffectInterpreter(
    private val link: SensorLinkPort,
) {

    /** Receives the announcements produced by announce effects. */
    var announce: ((SensorAnnouncement) -> Unit)? = null

    /** Receives the feedback produced by haptic effects. */
    var haptics: ((Haptic) -> Unit)? = null

    /**
     * Reports the attachment after it has been armed on the link; null after a detach.
     */
    var attachmentChanged: ((SensorAttachment?) -> Unit)? = null

    /** Runs each effect in order. */
    fun perform(effects: List<SensorEffect>) {
        effects.forEach { effect: SensorEffect -> perform(effect) }
    }

    private fun perform(effect: SensorEffect) {
        when (effect) {
            is SensorEffect.browse -> link.browse(effect.on)
            is SensorEffect.connect -> link.connect(effect.consoleID, effect.code)
            is SensorEffect.disconnect -> link.disconnect(effect.saying)
            is SensorEffect.send -> link.send(effect.message)
            SensorEffect.reportStatus -> link.reportStatus()
            is SensorEffect.attach -> {
                link.arm(effect.attachment)
                attachmentChanged?.invoke(effect.attachment)
            }
            SensorEffect.detach -> {
                link.disarm()
                attachmentChanged?.invoke(null)
            }
            is SensorEffect.announce -> announce?.invoke(effect.announcement)
            is SensorEffect.haptic -> haptics?.invoke(effect.haptic)
        }
    }

    /** The link's current liveness reading. */
    fun health(): LinkHealth = link.health()

    /** The console id for a saved service name, if known. */
    fun consoleID(service: String): Uuid? = link.consoleID(service)

    /** Passes the current time to the link. */
    fun tick(now: Ticks) {
        link.tick(now)
    }

    /** Registers the handler that receives the link's events. */
    fun onLinkEvent(handler: (SensorEvent) -> Unit) {
        link.onEvent(handler)
    }
}
