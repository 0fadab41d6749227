package evvirel.videodelay.domain

/**
 * What is drawn of a pose's skeleton: the joints placed on the picture. A [Pose] derives one
 * from its own joints unless it was given another.
 */
data class SkeletonDrawing(val joints: Map<Joint, NormalizedPoint>)
