package evvirel.videodelay.domain

/** Seam over the device's media library. */
interface MediaLibraryPort {
    /**
     * Save [clip] to the media library. [consumingSource] = true moves the
     * clip, consuming its source; false copies it, so the source survives.
     */
    suspend fun save(clip: ClipRef, consumingSource: Boolean)

    /** Save [clip], consuming its source. */
    suspend fun save(clip: ClipRef) {
        save(clip, true)
    }
}
