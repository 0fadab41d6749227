package evvirel.videodelay.application

import evvirel.videodelay.domain.Announcement
import evvirel.videodelay.domain.CameraPermissionPort
import evvirel.videodelay.domain.ClipDecoratorPort
import evvirel.videodelay.domain.ClipDisposition
import evvirel.videodelay.domain.ClipError
import evvirel.videodelay.domain.ClipFailure
import evvirel.videodelay.domain.ClipOverlays
import evvirel.videodelay.domain.ClipRef
import evvirel.videodelay.domain.ClipScratchPort
import evvirel.videodelay.domain.ClipWriterPort
import evvirel.videodelay.domain.ErrorReport
import evvirel.videodelay.domain.HapticPort
import evvirel.videodelay.domain.IdlePort
import evvirel.videodelay.domain.MediaLibraryPort
import evvirel.videodelay.domain.ReviewSource
import evvirel.videodelay.domain.ReviewSubject
import evvirel.videodelay.domain.SessionEffect
import evvirel.videodelay.domain.SessionEvent
import evvirel.videodelay.domain.TakeLibraryPort
import evvirel.videodelay.domain.VideoPipelinePort

import java.util.concurrent.CancellationException

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Performs the [SessionEffect]s of a session through its ports, and reports what they produce back as
 * [SessionEvent]s on [feedback].
 *
 * @param now The current time, stamped on a take when it is kept.
 * @param note Appends a line to the debug log; a no-op by default.
 */
public class EffectInterpreter(
    private val pipeline: VideoPipelinePort,
    private val clips: ClipWriterPort,
    internal val decorator: ClipDecoratorPort,
    internal val library: MediaLibraryPort,
    private val idle: IdlePort,
    private val haptics: HapticPort,
    private val permissions: CameraPermissionPort,
    internal val scratch: ClipScratchPort,
    internal val takes: TakeLibraryPort,
    private val scope: CoroutineScope,
    internal val now: () -> Double,
    internal val note: (String) -> Unit = {},
) {
    /** Receives the events the effects produce. */
    public var feedback: ((SessionEvent) -> Unit)? = null

    /** Receives the announcements of [SessionEffect.announce]. */
    public var announce: ((Announcement) -> Unit)? = null

    /** Read at the moment a take closes; without it the clip gets default overlays. */
    public var overlays: (() -> ClipOverlays)? = null

    /** Read at the moment a reviewed clip is saved; without it the clip gets default overlays. */
    public var reviewOverlays: (() -> ClipOverlays)? = null

    /** The kept takes changed. */
    public var takesChanged: (() -> Unit)? = null

    /** The most recent save job; each new save is handed the one before it. */
    private var saveChain: Job? = null

    /**
     * Starts the save of [clip] with [overlays], behind the previous save job. [reports] says whether this
     * save may still report to the user.
     */
    private fun enqueueSave(clip: ClipRef, overlays: ClipOverlays, reports: Boolean, keepsInGallery: Boolean,
    ) {
        // Captured before saveChain is replaced, so each save is handed its predecessor and saves
        // run in the order they were queued.
        val previous = saveChain
        val once = ReportsOnce()
        if (reports) {
            // The give-up task is started only when the save may report, since it has nothing to
            // say otherwise.
            task(scope, SavingGiveUp(once, this))
        }
        saveChain = task(
            scope,
            QueuedSave(previous, keepsInGallery, this, clip, overlays, reports, once),
        )
    }

    /** Perform a burst in order. */
    public fun perform(effects: List<SessionEffect>) {
        // Effects run one at a time in list order. Work that a task starts may finish after later
        // effects have run.
        effects.forEach { perform(it) }
    }

    private fun perform(effect: SessionEffect) {
        when (effect) {
            // ── The camera. ────────────────────────────────────────────────────────────────────────────────
            SessionEffect.requestCameraPermission ->
                task(scope) {
                    val resolved = permissions.request()
                    // With no feedback receiver the resolved permission is dropped.
                    feedback?.invoke(SessionEvent.permissionResolved(resolved))
                }

            is SessionEffect.startPipeline -> pipeline.start(effect.mode, effect.camera, effect.profile, effect.budget)
            is SessionEffect.startSending -> pipeline.startSending(effect.camera, effect.profile)
            is SessionEffect.startRecordingPipeline -> pipeline.startRecording(effect.camera, effect.profile, effect.budget)
            SessionEffect.stopPipeline -> pipeline.stop()
            is SessionEffect.applyProfile -> pipeline.applyProfile(effect.profile)
            is SessionEffect.setDelay -> pipeline.setDelay(effect.delay)
            is SessionEffect.setZoom -> pipeline.setZoom(effect.zoom)

            // ── The clip: open, and close under a disposition. ─────────────────────────────────────────────
            is SessionEffect.beginRecording -> try {
                clips.begin(effect.start)
            } catch (error: Exception) {
                // A failure to open comes back as a typed event instead of escaping the effect loop.
                val (failure, detail) = report(error)
                note("beginRecording: failed, $detail")
                feedback?.invoke(SessionEvent.clipFailed(failure, detail))
            }

            is SessionEffect.endRecording -> endRecording(effect)

            // ── The gallery: dispose of a reviewed take. ───────────────────────────────────────────────────
            is SessionEffect.saveReviewedClip -> saveReviewedClip(effect.subject)

            // ── The scratch: discard and untrack. ──────────────────────────────────────────────────────────
            is SessionEffect.discardReviewedClip -> scratch.discard(effect.subject.url)

            is SessionEffect.deleteKeptTake -> {
                // A failed delete is ignored; the gallery is reloaded either way.
                try {
                    takes.delete(effect.take)
                } catch (_: Exception) {
                }
                takesChanged?.invoke()
            }

            // ── The device. ────────────────────────────────────────────────────────────────────────────────
            is SessionEffect.holdScreenAwake -> idle.setHeld(effect.on)
            is SessionEffect.haptic -> haptics.play(effect.haptic)
            is SessionEffect.announce -> announce?.invoke(effect.announcement)
        }
    }

    private fun endRecording(effect: SessionEffect.endRecording) {
        val disposition = effect.then
        val minimum = effect.discardingShorterThan
        note("endRecording: disposition $disposition, minimum ${minimum.seconds}s")
        // Shared by everything this close starts, so the outcome is reported once.
        val once = ReportsOnce()
        task(scope, ClosingGiveUp(once, this))
        // Read synchronously, before the task starts, so the overlays match the moment the take
        // closed and not the moment it finishes.
        val overlays = this.overlays?.invoke() ?: ClipOverlays()
        task(scope) {
            try {
                val clip = clips.end(effect.at, minimum)
                // The minimum is passed to end; a null clip is reported as a discard, and nothing
                // is saved or reviewed.
                if (clip == null) {
                    if (!once.claim()) return@task
                    feedback?.invoke(SessionEvent.clipDiscarded)
                    return@task
                }

                if (disposition != ClipDisposition.review) {
                    // The save runs whether or not this close may still report; reports only
                    // decides whether it is announced.
                    val reports = once.claim()
                    if (reports) feedback?.invoke(SessionEvent.clipClosed)
                    // Only the automatic disposition keeps the save in the gallery; any other
                    // non-review disposition saves without keeping.
                    enqueueSave(clip, overlays, reports = reports, keepsInGallery = disposition == ClipDisposition.automatic)
                    return@task
                }

                // A take the library could not keep is reviewed from the clip itself.
                val keptTake = try {
                    takes.keep(clip, now())
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (error: Exception) {
                    null
                }

                val keptURL = keptTake?.let { takes.url(it.id) }
                // Both the kept take and its URL are needed. If either is missing, review falls
                // back to the unsaved scratch clip.
                val subject = if (keptTake != null && keptURL != null) {
                    ReviewSubject(keptURL, keptTake.seconds, ReviewSource.gallery(keptTake.id)).also {
                        takesChanged?.invoke()
                    }
                } else {
                    ReviewSubject(clip.url, clip.seconds, ReviewSource.unsaved)
                }

                // Another task claimed the report first, so this subject is never handed to
                // review. A source that is discarded on close is removed here, so the scratch file
                // is not left behind.
                if (!once.claim()) {
                    if (subject.source.isDiscardedOnClose) scratch.discard(clip.url)
                    return@task
                }
                note("endRecording: handing it to the review screen")
                feedback?.invoke(SessionEvent.clipReadyForReview(subject))
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Exception) {
                // A failure after another task has already reported is dropped, so the user sees
                // one outcome per close.
                if (!once.claim()) return@task
                val (failure, detail) = report(error)
                note("endRecording: failed, $detail")
                feedback?.invoke(SessionEvent.clipFailed(failure, detail))
            }
        }
    }

    private fun saveReviewedClip(subject: ReviewSubject) {
        // Resolved at the save, not when the take closed.
        val overlays = reviewOverlays?.invoke() ?: ClipOverlays()
        val clip = ClipRef(subject.url, subject.seconds, null)
        task(scope, ReviewedClipSave(overlays, clip, this))
    }

    public companion object {
        /**
         * 30 seconds.
         */
        public val closingBudget: Duration = 30.toDuration(DurationUnit.SECONDS)

        /**
         * 120 seconds.
         */
        public val savingBudget: Duration = 120.toDuration(DurationUnit.SECONDS)

        /** Splits [error] into the failure kind and the detail a [SessionEvent.clipFailed] carries. */
        public fun report(error: Throwable): Pair<ClipFailure, String> = when (error) {
            is ClipError -> error.failure to error.detail
            else -> ClipFailure.writeFailed to ErrorReport.describe(error)
        }
    }
}
