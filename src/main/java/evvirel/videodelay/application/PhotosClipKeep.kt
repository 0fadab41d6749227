package evvirel.videodelay.application

import evvirel.videodelay.domain.ReviewSubject
import kotlinx.coroutines.CoroutineScope

/** Pick up whether an opened clip is already kept, but publish only if it is still the clip
 *  under review; a kept clip publishes its reading. */
internal class PhotosClipKeep(
    private val keep: suspend (ReviewSubject) -> Boolean,
    private val subject: ReviewSubject,
    private val review: ClipReview,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val already = keep(subject)
        if (review.subject != subject) return
        review._keptInGallery.value = already
        if (already) review.publishReading()
    }
}
