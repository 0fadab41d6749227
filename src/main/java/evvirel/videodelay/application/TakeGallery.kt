/*
 * Keeps an in-memory view of the take library, published through StateFlows: its takes, total
 * bytes and archery statistics. Each of delete, record and keep goes through the library and then
 * calls reload. reload rereads the library and pushes only values that differ, so collectors get
 * no repeated emissions. Photos videos are matched to kept takes by TakeOrigin. This lets keep
 * skip duplicates and lets record attach readings to a copied video.
 */
package evvirel.videodelay.application

import evvirel.videodelay.domain.ArcheryStats
import evvirel.videodelay.domain.DayCalendar
import evvirel.videodelay.domain.KeptTake
import evvirel.videodelay.domain.ReviewSource
import evvirel.videodelay.domain.ReviewSubject
import evvirel.videodelay.domain.TakeID
import evvirel.videodelay.domain.TakeLibraryPort
import evvirel.videodelay.domain.TakeOrigin
import evvirel.videodelay.domain.TakeReading

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class TakeGallery(
    private val library: TakeLibraryPort,
    val calendar: DayCalendar = DayCalendar.fixedOffset(0.0),
    private val now: () -> Double = { 0.0 }
) {
    private val _takes = MutableStateFlow<List<KeptTake>>(emptyList())
    val takesFlow: StateFlow<List<KeptTake>> = _takes.asStateFlow()
    private val _bytes = MutableStateFlow(0L)
    val bytesFlow: StateFlow<Long> = _bytes.asStateFlow()
    private val _stats = MutableStateFlow<ArcheryStats?>(null)
    val statsFlow: StateFlow<ArcheryStats?> = _stats.asStateFlow()

    val takes: List<KeptTake> get() = _takes.value
    val recorded: List<KeptTake> get() = recorded(takes)
    val automatic: List<KeptTake> get() = automatic(takes)
    val bytes: Long get() = _bytes.value
    val stats: ArcheryStats? get() = _stats.value

    fun reload() {
        val freshTakes = library.all()
        // Statistics are rebuilt with the gallery's calendar only when the take list changes,
        // while the byte total is checked on its own.
        if (freshTakes != _takes.value) {
            _takes.value = freshTakes
            _stats.value = ArcheryStats(freshTakes, calendar)
        }
        val freshBytes = library.totalBytes()
        if (freshBytes != _bytes.value) _bytes.value = freshBytes
    }

    fun delete(id: TakeID) {
        // Any exception from the library is ignored and reload still runs, so the published state
        // matches whatever the library now holds.
        try {
            library.delete(id)
        } catch (_: Exception) {
        }
        reload()
    }

    fun record(reading: TakeReading, subject: ReviewSubject) {
        // A gallery source names its take directly, and a photos source counts only if that video
        // was kept. Unsaved or unkept videos return without recording, and an empty reading is
        // passed as null.
        val take = when (val source = subject.source) {
            is ReviewSource.gallery -> source.take
            is ReviewSource.photos -> kept(source.video.item)?.id
            ReviewSource.unsaved -> null
        } ?: return
        library.record(if (reading.isEmpty) null else reading, take)
        reload()
    }

    fun subject(take: KeptTake): ReviewSubject? {
        val url = library.url(take.id)
        // When the library has no URL for the take, the list is reloaded before returning null.
        if (url == null) {
            reload()
            return null
        }
        return ReviewSubject(url, take.seconds, ReviewSource.gallery(take.id))
    }

    fun take(id: TakeID): KeptTake? = takes.firstOrNull { it.id == id }

    fun kept(fromPhotos: String?): KeptTake? {
        fromPhotos ?: return null
        // This reads the library directly rather than the cached list, so a copy kept since the
        // last reload is still found.
        return library.all().firstOrNull { it.origin == TakeOrigin.photos(fromPhotos) }
    }

    suspend fun keep(subject: ReviewSubject): Boolean {
        val video = (subject.source as? ReviewSource.photos)?.video ?: return false
        // A video that is already kept counts as success, so no second copy is made. Without
        // filmedAt, the current time from now is used.
        if (kept(video.item) != null) return true
        try {
            library.keepCopy(
                subject.url,
                subject.seconds,
                video.filmedAt ?: now(),
                TakeOrigin.photos(video.item)
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the general catch so a cancelled coroutine is not
            // reported as a failed keep.
            throw e
        } catch (_: Exception) {
            return false
        }
        reload()
        return true
    }

    companion object {
        fun recorded(takes: List<KeptTake>): List<KeptTake> =
            takes.filter { !it.origin.isAutomatic }

        fun automatic(takes: List<KeptTake>): List<KeptTake> =
            takes.filter { it.origin.isAutomatic }
    }
}
