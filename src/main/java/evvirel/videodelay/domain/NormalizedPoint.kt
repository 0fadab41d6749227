package evvirel.videodelay.domain

/**
 * A point in the picture's normalized frame: [x] and [y] run from 0 to 1, the origin at the
 * top-left corner. Guides and pose joints are held this way, whatever the picture's shape.
 */
data class NormalizedPoint(val x: Double, val y: Double) {
    companion object
}
