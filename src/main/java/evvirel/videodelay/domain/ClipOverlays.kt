package evvirel.videodelay.domain

/** Every overlay to paint on a clip. */
@ConsistentCopyVisibility
data class ClipOverlays private constructor(
    val grid: GridSpec,
    val guides: GuideSet,
    /** Timed pose samples. */
    val poses: List<PoseSample>,
    val palette: Palette,
) {
    /** True when nothing would be drawn. */
    val isEmpty: Boolean
        get() = !grid.isOn && guides.guides.isEmpty() && !poses.any { it.pose != null }

    companion object {
        /** Copies [poses] so later changes to the caller's list don't reach the overlays. */
        operator fun invoke(
            grid: GridSpec = GridSpec(),
            guides: GuideSet = GuideSet(),
            poses: List<PoseSample> = emptyList(),
            palette: Palette = Palette.dark,
        ): ClipOverlays = ClipOverlays(grid, guides, poses.toList(), palette)
    }
}
