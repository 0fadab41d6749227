/*
 * Drives the session reducer through event sequences and checks the effects it emits and the
 * states it reaches. The sequences cover a granted permission starting the pipeline, a manual take
 * saved to the library, and a take kept on screen for review in recording mode. They also cover a
 * failure, delay clamping, automatic takes and the thermal ladder. The `after` helper folds events
 * through `reduce`, and `ready` is the shared state that later sequences branch from.
 */
package evvirel.videodelay.domain

import kotlin.test.Test
import kotlin.test.assertEquals

/** Jobs 1–3: the capture session's decisions, from appearing to a reviewed take, auto takes and heat. */
class SessionReducerTest {
    /**
     * Threads the state through each event in turn and discards the effects of every event but the
     * last, so the pair holds the final state and only the last event's effects; with no events it
     * gives back this state and an empty list.
     */
    private fun SessionState.after(vararg events: SessionEvent): Pair<SessionState, List<SessionEffect>> =
        events.fold(this to emptyList()) { (s, _), event -> reduce(s, event) }

    /**
     * Permission granted, the delayed activity chosen and a sync sample present: the state from
     * which a tap on record begins a take.
     */
    private val ready = SessionState().after(SessionEvent.permissionResolved(CameraPermission.granted),
        SessionEvent.userChoseActivity(Activity.delayed), SessionEvent.syncSampleAvailable(true)).first

    @Test
    fun aManualTakeIsRecordedSavedAndASecondOneReviewed() {
        // On a fresh state, appearing only asks for the camera.
        assertEquals(listOf(SessionEffect.requestCameraPermission), reduce(SessionState(), SessionEvent.appeared).second)
        val (framing, started) = SessionState().after(SessionEvent.permissionResolved(CameraPermission.granted))
        // The ring budget is sized to cover the longest delay, and the three effects must come in
        // exactly this order.
        assertEquals(listOf(SessionEffect.startPipeline(Mode.live, CameraFacing.back, framing.activeProfile,
            RingBudget.covering(framing.baseProfile, framing.longestDelay)),
            SessionEffect.setDelay(SessionState.defaultDelay), SessionEffect.holdScreenAwake(true)), started)
        // No take before the ring holds a sync sample.
        assertEquals(emptyList(), ready.after(SessionEvent.syncSampleAvailable(false), SessionEvent.userTappedRecord).second)

        // A tap from ready begins the take now, with a tick haptic.
        val (running, begun) = ready.after(SessionEvent.userTappedRecord)
        assertEquals(listOf(SessionEffect.beginRecording(ClipStart.now), SessionEffect.haptic(Haptic.tick)), begun)
        val (closing, ended) = running.after(SessionEvent.userTappedRecord)
        // Only the first effect is compared; with the delayed activity the take goes to the
        // library, unlike the review disposition further down.
        assertEquals(SessionEffect.endRecording(ClipEnd.now, TickSpan.zero, ClipDisposition.library), ended.first())
        // The clip closes and then its write report lands; the 4.0 and the null pass unchanged
        // into the saved state, marked as manual.
        val (saved, _) = closing.after(SessionEvent.clipClosed, SessionEvent.clipWritten(4.0, null))
        assertEquals(RecordingState.saved(4.0, null, RecordSource.manual), saved.recording)

        // In recording mode the take is kept on screen for review, then saved and dismissed.
        val (finishing, stop) = saved.after(SessionEvent.clipResultAcknowledged, SessionEvent.userChoseActivity(Activity.recording),
            SessionEvent.syncSampleAvailable(true), SessionEvent.userTappedRecord, SessionEvent.userTappedRecord)
        // The same two taps as before, but the recording activity marks the take for review
        // instead of the library.
        assertEquals(SessionEffect.endRecording(ClipEnd.now, TickSpan.zero, ClipDisposition.review), stop.first())
        val subject = ReviewSubject("scratch/take.mov", 5.0)
        // The subject given here is the one the review state holds, and later the one it discards.
        val (reviewing, opened) = finishing.after(SessionEvent.clipReadyForReview(subject))
        assertEquals(RecordingState.reviewing(subject, ReviewState.idle), reviewing.recording)
        // Opening review stops the pipeline and lets the screen sleep, so nothing records while
        // the take is shown.
        assertEquals(listOf(SessionEffect.stopPipeline, SessionEffect.holdScreenAwake(false), SessionEffect.haptic(Haptic.success)), opened)
        // `closed` holds only the dismissal's effects: the scratch take is discarded and a
        // pipeline restarts with the recording ring budget; only the first two effects are
        // compared.
        val (done, closed) = reviewing.after(SessionEvent.userSavedReviewedClip, SessionEvent.reviewSaveFinished(null), SessionEvent.userDismissedReview)
        assertEquals(listOf(SessionEffect.discardReviewedClip(subject),
            SessionEffect.startRecordingPipeline(done.camera, done.activeProfile, RingBudget.recording(done.baseProfile))), closed.take(2))

        // A failure is shown with its detail until acknowledged.
        val (failed, _) = running.after(SessionEvent.clipFailed(ClipFailure.outOfSpace, "disk full"))
        // Branching from `running` fails a take in progress; the detail text is kept beside the
        // failed state.
        assertEquals(RecordingState.failed(ClipFailure.outOfSpace) to "disk full", failed.recording to failed.failureDetail)
        assertEquals(null, failed.after(SessionEvent.clipResultAcknowledged).first.failureDetail)
    }

    @Test
    fun delayIsClampedAutoTakesFollowTheSkeletonAndHeatStepsTheLadder() {
        // A 600 s request is over the longest delay, so the reducer sets the longest delay instead
        // of rejecting it.
        assertEquals(listOf(SessionEffect.setDelay(ready.longestDelay)), reduce(ready, SessionEvent.userChoseDelay(TickSpan.seconds(600.0))).second)

        val at = Ticks(7_000_000_000)
        // Arming and then an open at `at` starts the clip from that instant, with no haptic,
        // unlike a manual tap.
        val (auto, begun) = ready.after(SessionEvent.userArmedAutoRecord(true), SessionEvent.autoRecordOpened(at))
        assertEquals(listOf(SessionEffect.beginRecording(ClipStart.from(at))), begun)
        // A close for running too long still ends the take at its end point, with the minimum
        // automatic take span where a manual stop passes zero, and announces why.
        assertEquals(
            listOf(SessionEffect.endRecording(ClipEnd.at(at), SessionState.minimumAutomaticTake, ClipDisposition.automatic),
                SessionEffect.announce(Announcement.autoRecordTakeTooLong)),
            reduce(auto, SessionEvent.autoRecordClosed(ShotCloseReason.tooLong, ClipEnd.at(at))).second,
        )
        // Serious heat ends the automatic take, disarms, and steps the encoder down.
        val (hot, cooled) = auto.after(SessionEvent.thermalChanged(ThermalLevel.serious, lowPower = false))
        // The order is end the take, announce the disarm, then apply the profile one rung down.
        assertEquals(
            listOf(SessionEffect.endRecording(ClipEnd.now, TickSpan.zero, ClipDisposition.automatic),
                SessionEffect.announce(Announcement.autoRecordDisarmedByHeat),
                SessionEffect.applyProfile(Rung.reducedRate.profile(hot.baseProfile))),
            cooled,
        )
        // Heat leaves auto record off even after cooling; only the rung climbs back.
        assertEquals(false to Rung.reducedRate, hot.autoRecordArmed to hot.rung)
        // Cooling down, the ladder climbs back one rung per minute.
        var calm = hot.after(SessionEvent.thermalChanged(ThermalLevel.nominal, lowPower = false)).first
        // 59 seconds of calm leave the rung where it is; the 60th tick applies the eased-bitrate
        // profile, one rung up.
        repeat(59) { calm = reduce(calm, SessionEvent.secondElapsed).first }
        assertEquals(Rung.reducedRate, calm.rung)
        assertEquals(listOf(SessionEffect.applyProfile(Rung.easedBitrate.profile(calm.baseProfile))),
            reduce(calm, SessionEvent.secondElapsed).second)
    }
}
