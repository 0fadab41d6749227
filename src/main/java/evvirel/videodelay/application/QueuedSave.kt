/*
 * Runs one save as a coroutine body: it waits for the previous save's job so saves run one after
 * another, optionally keeps a gallery copy through the interpreter's takes, then draws the
 * overlays onto the clip and saves the result to the library. Success and failure both go through
 * the shared ReportsOnce claim, so only the first outcome that claims it is reported to feedback.
 * Every catch rethrows cancellation so the coroutine stops instead of treating it as a failed
 * step.
 */
package evvirel.videodelay.application

import evvirel.videodelay.domain.Announcement
import evvirel.videodelay.domain.ClipOverlays
import evvirel.videodelay.domain.ClipRef
import evvirel.videodelay.domain.SessionEvent
import evvirel.videodelay.domain.TakeOrigin

import java.util.concurrent.CancellationException

import kotlin.time.TimeSource

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * One queued save.
 *
 * It waits for the previous save first, keeps a copy in the gallery when
 * asked, then decorates the take and writes it to the library, reporting
 * the outcome once when [reports] is set.
 */
internal class QueuedSave(
    private val previous: Job?,
    private val keepsInGallery: Boolean,
    private val interpreter: EffectInterpreter,
    private val clip: ClipRef,
    private val overlays: ClipOverlays,
    private val reports: Boolean,
    private val once: ReportsOnce,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Joining chains this save behind the earlier one; with no previous job it starts at once.
        previous?.join()
        // The timer starts after the wait, so the logged times leave out queueing.
        val started = TimeSource.Monotonic.markNow()
        if (keepsInGallery) {
            val kept =
                try {
                    interpreter.takes.keepCopy(
                        clip.url,
                        clip.seconds,
                        interpreter.now(),
                        TakeOrigin.automatic,
                    )
                } catch (e: CancellationException) {
                    // Cancellation is rethrown here so it is not swallowed as a failed keep.
                    throw e
                } catch (_: Exception) {
                    // Any other failure to keep becomes null; it is only logged, and the save goes
                    // on.
                    null
                }
            if (kept != null) {
                interpreter.note("save: kept in the gallery's auto tab")
                interpreter.takesChanged?.invoke()
            } else {
                interpreter.note("save: the gallery could not keep the take")
            }
        }
        // Set only when there were overlays to draw, so the announcement below never fires for a
        // take that had nothing to draw.
        var decorationFailed = false
        try {
            val layers =
                "grid ${overlays.grid.isOn}, ${overlays.guides.guides.size} lines, " +
                    "${overlays.poses.size} poses"
            interpreter.note(
                if (overlays.isEmpty) {
                    "save: nothing to draw, saving the take as filmed"
                } else {
                    "save: decorating a ${clip.seconds}s take with $layers"
                },
            )
            // This holds the decorated clip, or the original clip when decorating throws.
            val ready =
                try {
                    interpreter.decorator.decorate(clip, overlays)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A failed decoration falls back to the clean take; a
                    // failed save still goes to the outer handler.
                    decorationFailed = !overlays.isEmpty
                    interpreter.note("save: decorating failed, ${EffectInterpreter.report(e).second}")
                    clip
                }
            interpreter.note("save: ready in ${started.elapsedNow()}, saving to the library")
            val saving = TimeSource.Monotonic.markNow()
            // Unlike decorating, a failure here is not recovered and goes to the outer catch.
            interpreter.library.save(ready)
            val savedIn = saving.elapsedNow()
            // The reports check comes first, so a save that does not report never uses up the
            // shared claim.
            if (reports && once.claim()) {
                interpreter.note(
                    "save: in Photos in $savedIn, saved in ${started.elapsedNow()} after the file closed",
                )
                interpreter.feedback?.invoke(
                    SessionEvent.clipWritten(clip.seconds, clip.truncated),
                )
                // Tell the user the take was saved without its overlays.
                if (decorationFailed) {
                    interpreter.announce?.invoke(
                        Announcement.savedWithoutLayers,
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The same order applies on failure: a non-reporting save stays silent and leaves the
            // claim untouched.
            if (reports && once.claim()) {
                val (failure, detail) = EffectInterpreter.report(e)
                interpreter.note("save: failed, $detail")
                interpreter.feedback?.invoke(SessionEvent.clipSaveFailed(failure, detail))
            }
        }
    }
}
