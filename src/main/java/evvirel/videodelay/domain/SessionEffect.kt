/*
 * Defines a closed set of immutable effect values, each carrying only its own parameters. Because
 * the interface is sealed, a `when` over SessionEffect can be exhaustive without an else branch,
 * and data-class equality makes effects with equal fields compare equal.
 */
package evvirel.videodelay.domain

sealed interface SessionEffect {
    /**
     * Unlike startSending, this carries a Mode and a RingBudget besides camera and profile.
     */
    data class startPipeline(
        val mode: Mode,
        val camera: CameraFacing,
        val profile: CaptureProfile,
        val budget: RingBudget
    ) : SessionEffect
    data class applyProfile(val profile: CaptureProfile) : SessionEffect
    /**
     * A data object has one shared instance and no fields, so every stopPipeline is equal.
     */
    data object stopPipeline : SessionEffect
    data class startSending(val camera: CameraFacing, val profile: CaptureProfile) : SessionEffect
    data class startRecordingPipeline(
        val camera: CameraFacing, val profile: CaptureProfile, val budget: RingBudget
    ) : SessionEffect
    data class setDelay(val delay: TickSpan) : SessionEffect
    data class setZoom(val zoom: Double) : SessionEffect
    data class beginRecording(val start: ClipStart) : SessionEffect
    data class endRecording(
        val at: ClipEnd, val discardingShorterThan: TickSpan, val then: ClipDisposition
    ) : SessionEffect
    data class saveReviewedClip(val subject: ReviewSubject) : SessionEffect
    data class discardReviewedClip(val subject: ReviewSubject) : SessionEffect
    data class deleteKeptTake(val take: TakeID) : SessionEffect
    data class holdScreenAwake(val on: Boolean) : SessionEffect
    data class haptic(val haptic: Haptic) : SessionEffect
    data class announce(val announcement: Announcement) : SessionEffect
    data object requestCameraPermission : SessionEffect
}
