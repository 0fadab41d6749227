package evvirel.videodelay.domain

/**
 * **The port the capture pipeline composes against** — renders overlays onto
 * a clip, whatever is providing it.
 */
interface ClipDecoratorPort {
    /**
     * Decorates [clip] with [overlays].
     *
     * [consumingSource] says whether the source clip may be consumed by the
     * decoration.
     */
    suspend fun decorate(
        clip: ClipRef,
        overlays: ClipOverlays,
        consumingSource: Boolean,
    ): ClipRef

    /** Decorates a clip whose source may be consumed. */
    suspend fun decorate(clip: ClipRef, overlays: ClipOverlays): ClipRef =
        decorate(clip, overlays, consumingSource = true)
}
