/*
 * Declares what a sensor link must offer, and hands its happenings back as SensorEvent values to
 * the handler registered through onEvent.
 */
package evvirel.videodelay.domain

import kotlin.uuid.Uuid

interface SensorLinkPort {

    fun browse(on: Boolean)
    fun connect(consoleID: Uuid, code: PairingCode)
    fun disconnect(goodbye: LinkMessage?)
    fun send(message: LinkMessage)
    fun reportStatus()
    fun arm(attachment: SensorAttachment)
    fun disarm()
    fun consoleID(service: String): Uuid?
    fun health(): LinkHealth
    fun tick(now: Ticks)
    fun onEvent(handler: (SensorEvent) -> Unit)
}
