package evvirel.videodelay.domain

/**
 * Where a review session came from.
 *  - [isDiscardedOnClose] — true for everything but a gallery take.
 *  - [guidesKey] — the key under which the target-zone guides persist for
 *    this clip. Platform clips key by asset identifier.
 */
sealed interface ReviewSource {
    /** A take the user didn't keep. */
    data object unsaved : ReviewSource

    /** A take in the app's gallery. */
    data class gallery(val take: TakeID) : ReviewSource

    /** A clip read from a system library (the host's Photos). */
    data class photos(val video: PhotosVideo) : ReviewSource

    /** Everything but a gallery take is discarded on close. */
    val isDiscardedOnClose: Boolean get() = this !is gallery

    /** Non-null for a gallery take. */
    val takeID: TakeID? get() = (this as? gallery)?.take

    /** True for a platform-library clip. */
    val isFromPhotos: Boolean get() = this is photos

    /**
     * The guides key this source maps to, or null for an [unsaved] take
     * or a Photos video without an item.
     */
    val guidesKey: ClipKey?
        get() = when (this) {
            is unsaved -> null
            is gallery -> ClipKey.take(take)
            is photos -> video.item?.let { ClipKey.asset(it) }
        }
}
