package evvirel.videodelay.domain

import kotlin.math.abs

/**
 * Reads a detected pose against the model's stance band.
 * Positions come out of the model's own normalized frame, where "above
 * the shoulder line" is a Y comparison and nothing else.
 */
object ShotFeatures {
    const val minimumTorso = 0.02

    /** `null` when neck or root is absent, or the torso is too short to scale against. */
    fun reading(pose: Pose, profile: PoseModelProfile): StanceReading? {
        val neck = pose.joints[Joint.neck] ?: return null
        val root = pose.joints[Joint.root] ?: return null
        val torso = abs(root.y - neck.y)
        if (!(torso >= minimumTorso)) return null  // Degenerate frame: no reference scale.
        return StanceReading(
            neck = neck.y,
            root = root.y,
            middle = (neck.y + root.y) / 2,
            margin = profile.stanceBand * torso,
            left = pose.joints[Joint.leftWrist]?.y,
            right = pose.joints[Joint.rightWrist]?.y,
        )
    }
}
