package evvirel.videodelay.domain

import kotlin.math.hypot

/**
 * A point measured on the picture itself: [x] is scaled by the frame's aspect ratio, so the
 * two axes share one unit and a [distance] means the same length whichever way it runs.
 */
data class PicturePoint(val x: Double, val y: Double) {
    /** The straight-line distance to [other]. */
    fun distance(other: PicturePoint): Double = hypot(x - other.x, y - other.y)
}
