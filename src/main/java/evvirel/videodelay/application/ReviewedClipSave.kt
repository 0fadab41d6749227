package evvirel.videodelay.application

import evvirel.videodelay.domain.ClipError
import evvirel.videodelay.domain.ClipFailure
import evvirel.videodelay.domain.ClipOverlays
import evvirel.videodelay.domain.ClipRef
import evvirel.videodelay.domain.SessionEvent
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Bake the overlays onto a decorated copy of the clip and store it,
 * reporting the outcome. If decoration fails, the plain clip is stored
 * instead. Each clip is stored exactly once, and a decorated copy is
 * removed from the scratch store whether or not the save succeeded.
 * Progress and errors are reported only through
 * [SessionEvent.reviewSaveFinished].
 */
internal class ReviewedClipSave(
    private val overlays: ClipOverlays,
    private val clip: ClipRef,
    private val owner: EffectInterpreter
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val saved: ClipRef = if (overlays.isEmpty) clip else try {
                owner.decorator.decorate(clip, overlays, false)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                clip
            }
            val decorated = saved.url != clip.url
            try {
                owner.library.save(saved, decorated)
                owner.feedback?.invoke(SessionEvent.reviewSaveFinished(null))
            } finally {
                if (decorated) owner.scratch.discard(saved.url)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: ClipError) {
            owner.feedback?.invoke(SessionEvent.reviewSaveFinished(error.failure))
        } catch (error: Exception) {
            owner.feedback?.invoke(SessionEvent.reviewSaveFinished(ClipFailure.librarySaveFailed))
        }
    }
}
