@file:OptIn(ExperimentalUuidApi::class)

package evvirel.videodelay.domain

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * The console's port onto the local cameras: starts and stops a camera at an
 * emplacement, reports each camera's link health and publishes [ConsoleEvent]s.
 */
interface LocalCamerasPort {
    /** Starts [camera] at [emplacement] with the given capture [profile]. */
    fun start(camera: Uuid, emplacement: EmplacementID, profile: CaptureProfile)

    /** Stops [camera]. */
    fun stop(camera: Uuid)

    /** The current link health of [camera]. */
    fun health(camera: Uuid): LinkHealth

    /** Advances the port's timers to [now]. */
    fun tick(now: Ticks)

    /** Registers [handler] for console events. */
    fun onEvent(handler: (ConsoleEvent) -> Unit)
}
