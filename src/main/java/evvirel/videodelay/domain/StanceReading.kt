package evvirel.videodelay.domain

import kotlin.math.abs

/**
 * The reading of one archer's stance, in the space wrists and neck are measured in
 * (smaller values are higher up).
 */
data class StanceReading(
    /** Height of the neck. */
    val neck: Double,
    /** Height of the torso's lower end. */
    val root: Double,
    /** Where the wrists are compared against. */
    val middle: Double,
    /** The dead zone around [middle]: a wrist inside it is neither raised nor lowered. */
    val margin: Double,
    /** Height of the left wrist, if seen. */
    val left: Double?,
    /** Height of the right wrist, if seen. */
    val right: Double?,
) {
    /** The length between neck and root. */
    val torso: Double
        get() = abs(root - neck)

    /** At least one wrist was seen. */
    val readable: Boolean
        get() = left != null || right != null

    /** A wrist is above the dead zone around [middle]. */
    val raised: Boolean
        get() = above(left) || above(right)

    /** A wrist is below the dead zone around [middle]. */
    val lowered: Boolean
        get() = below(left) || below(right)

    private fun above(wrist: Double?): Boolean = wrist != null && wrist <= middle - margin
    private fun below(wrist: Double?): Boolean = wrist != null && wrist >= middle + margin

    /** A wrist is at or above the neck. */
    val anchored: Boolean
        get() = atNeck(left) || atNeck(right)

    private fun atNeck(wrist: Double?): Boolean = wrist != null && wrist <= neck
}
