/*
 * Ties a console and an emplacement, each by ID and display name, to the StartSpec to run. The
 * capture profile is not stored: each read builds a new one from the spec.
 */
package evvirel.videodelay.domain

import kotlin.uuid.Uuid

data class SensorAttachment(
    val consoleID: Uuid,
    val consoleName: String,
    val emplacement: EmplacementID,
    val emplacementName: String,
    val spec: StartSpec,
) {
    /** The camera configuration to open for this spec. */
    val profile: CaptureProfile
        get() = CaptureProfile(
            width = spec.width,
            height = spec.height,
            framesPerSecond = spec.fps,
            bitrate = spec.bitrate,
        )
}
