package evvirel.videodelay.domain

/**
 * Measurements of a detected pose; every proportion is some distance over the torso length.
 *
 * The head is an average, not a point, so losing one head joint does not lose the head.
 */
object BodyMetrics {

    /** How near a reading may come to the picture's edge before it is taken as stray. */
    const val border = 0.01

    /**
     * The smallest torso a limb may be measured against.
     * Without this, a tiny torso would produce proportions that are very large and false.
     */
    const val minimumTorso = 0.02

    val headJoints = listOf(Joint.nose, Joint.leftEye, Joint.rightEye, Joint.leftEar, Joint.rightEar)

    /** A model location mapped to a picture. */
    fun point(joint: Joint, pose: Pose, aspect: FrameAspect): PicturePoint? {
        val at = pose.joints[joint] ?: return null
        // A reading at the picture's edge is taken as stray.
        val inside = at.x > border && at.x < 1 - border &&
            at.y > border && at.y < 1 - border
        return if (inside) PicturePoint(at.x * aspect.ratio, at.y) else null
    }

    /** Torso length, neck to root, or `null` when too short to measure against. */
    fun torso(pose: Pose, aspect: FrameAspect): Double? {
        val neck = point(Joint.neck, pose, aspect) ?: return null
        val root = point(Joint.root, pose, aspect) ?: return null
        val length = neck.distance(root)
        return if (length >= minimumTorso) length else null
    }

    /**
     * The head read as an average over every head point still held up, so one drop
     * leaves the others to carry it.
     */
    fun head(pose: Pose, aspect: FrameAspect): PicturePoint? {
        val found = headJoints.mapNotNull { point(it, pose, aspect) }
        if (found.isEmpty()) return null
        return PicturePoint(found.sumOf { it.x } / found.size, found.sumOf { it.y } / found.size)
    }

    /** Distance from a joint to the head, in torso lengths. */
    fun headDistance(joint: Joint, pose: Pose, aspect: FrameAspect): Double? {
        val hand = point(joint, pose, aspect) ?: return null
        val head = head(pose, aspect) ?: return null
        val torso = torso(pose, aspect) ?: return null
        return hand.distance(head) / torso
    }

    /** Position relative to the neck, in torso lengths. +y is image-down. */
    fun bodyPoint(joint: Joint, pose: Pose, aspect: FrameAspect): PicturePoint? {
        val at = point(joint, pose, aspect) ?: return null
        val neck = point(Joint.neck, pose, aspect) ?: return null
        val torso = torso(pose, aspect) ?: return null
        return PicturePoint((at.x - neck.x) / torso, (at.y - neck.y) / torso)
    }

    /**
     * How far a wrist is risen above its own torso center, in torso lengths,
     * positive upwards.
     */
    fun wristLift(joint: Joint, pose: Pose, aspect: FrameAspect): Double? {
        val wrist = point(joint, pose, aspect) ?: return null
        val neck = point(Joint.neck, pose, aspect) ?: return null
        val root = point(Joint.root, pose, aspect) ?: return null
        val torso = torso(pose, aspect) ?: return null
        val middle = (neck.y + root.y) / 2
        return (middle - wrist.y) / torso
    }
}
