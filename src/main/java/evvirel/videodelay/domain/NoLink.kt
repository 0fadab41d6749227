/*
 * Satisfies SensorLinkPort with empty, stateless bodies, so calls may come in any order.
 */
package evvirel.videodelay.domain

import kotlin.uuid.Uuid

/** Inert link that adopts no peers and sends nothing. */
class NoLink : SensorLinkPort {
    override fun browse(on: Boolean) {}
    override fun connect(consoleID: Uuid, code: PairingCode) {}
    override fun disconnect(goodbye: LinkMessage?) {}
    override fun send(message: LinkMessage) {}
    override fun reportStatus() {}
    override fun arm(attachment: SensorAttachment) {}
    override fun disarm() {}
    /**
     * Every service name maps to no console.
     */
    override fun consoleID(service: String): Uuid? = null
    override fun health(): LinkHealth = LinkHealth()
    override fun tick(now: Ticks) {}
    /**
     * The handler is dropped, so no event ever arrives.
     */
    override fun onEvent(handler: (SensorEvent) -> Unit) {}
}
