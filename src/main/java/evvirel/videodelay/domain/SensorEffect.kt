/*
 * Lists sensor side effects as plain values, covering link browsing, pairing, messaging,
 * attachment, announcements and haptics, so code can return them for something else to perform.
 */
package evvirel.videodelay.domain

import kotlin.uuid.Uuid

/**
 * Effects described as data, to be carried out elsewhere.
 */
sealed interface SensorEffect {
    data class browse(val on: Boolean) : SensorEffect
    data class connect(val consoleID: Uuid, val code: PairingCode) : SensorEffect
    data class disconnect(val saying: LinkMessage?) : SensorEffect
    data class send(val message: LinkMessage) : SensorEffect
    data object reportStatus : SensorEffect

    /**
     * Carries the whole attachment, including the spec that its capture profile is built from.
     */
    data class attach(val attachment: SensorAttachment) : SensorEffect
    data object detach : SensorEffect
    data class announce(val announcement: SensorAnnouncement) : SensorEffect

    data class haptic(val haptic: Haptic) : SensorEffect
}
