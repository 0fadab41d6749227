package evvirel.videodelay.application

import evvirel.videodelay.domain.GridSpec
import evvirel.videodelay.domain.Guide
import evvirel.videodelay.domain.GuideSet
import evvirel.videodelay.domain.NormalizedPoint

import kotlin.uuid.Uuid

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns the overlay state (grid, guides, skeleton) so it is read and mutated
 * through one place.
 *
 * Each mutation updates the value live and persists the resulting whole via
 * [persist]; a live gesture adjusts the value through [moveGuide] and stores it
 * back through [commitMove] only when the drag ends, keeping the disk write off
 * the per-pixel path.
 */
class OverlayStore(private val settings: SettingsStore) {
    private val _grid = MutableStateFlow(settings.settings.grid)
    val gridFlow: StateFlow<GridSpec> = _grid.asStateFlow()
    val grid: GridSpec get() = _grid.value

    private val _guides = MutableStateFlow(settings.settings.guides)
    val guidesFlow: StateFlow<GuideSet> = _guides.asStateFlow()
    val guides: GuideSet get() = _guides.value

    /** Reflect a new guide set locally WITHOUT persisting (paired with [commitMove]). */
    fun moveGuide(id: Uuid, a: NormalizedPoint, b: NormalizedPoint) {
        _guides.value = guides.move(id, a, b)
    }

    /** Persist after a guide gesture ends. */
    fun commitMove() { persist() }

    /** Switch a line's colour live, then persist. */
    fun setColor(id: Uuid, index: Long) {
        _guides.value = guides.setColor(id, index)
        persist()
    }

    /** Whether the pose skeleton is drawn (persisted user preference). */
    private val _isSkeletonOn = MutableStateFlow(settings.settings.skeletonOn)
    val isSkeletonOnFlow: StateFlow<Boolean> = _isSkeletonOn.asStateFlow()
    val isSkeletonOn: Boolean get() = _isSkeletonOn.value

    /** Show/hide the pose skeleton over the feed, persisted like any other overlay. */
    fun toggleSkeleton() { _isSkeletonOn.value = !isSkeletonOn; persist() }

    /** Show/hide the grid, persisted like any other overlay preference. */
    fun toggleGrid() { _grid.value = GridSpec(!grid.isOn, grid.density, grid.opacity); persist() }

    /** Re-draw the grid at a new density immediately, then persist it. */
    fun setGridDensity(density: GridSpec.Density) {
        _grid.value = GridSpec(grid.isOn, density, grid.opacity)
        persist()
    }

    /** Re-draw the grid at a new opacity immediately, then persist it. */
    fun setGridOpacity(opacity: Double) {
        _grid.value = GridSpec(grid.isOn, grid.density, opacity)
        persist()
    }

    /** Whether the guide set has room for another line. */
    val canAddGuide: Boolean get() = !guides.isFull

    /** The colour index the next added line takes: one past the last line. */
    val nextColorIndex: Long get() = (guides.guides.lastOrNull()?.colorIndex ?: -1L) + 1L

    /** Add a line snapped to the axes, then persist. */
    fun add(guide: Guide) {
        _guides.value = guides.add(guide.snappedToAxes())
        persist()
    }

    /** Delete one line immediately, then persist. */
    fun removeGuide(id: Uuid) { _guides.value = guides.remove(id); persist() }

    /** Remove every line immediately, then persist. */
    fun removeAllGuides() { _guides.value = guides.removeAll(); persist() }

    private fun persist() {
        settings.update { it.copy(grid = grid, guides = guides, skeletonOn = isSkeletonOn) }
    }
}
