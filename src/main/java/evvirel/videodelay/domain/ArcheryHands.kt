package evvirel.videodelay.domain

/** Which side of the image the bow is drawn on, found by watching the wrists. */
object ArcheryHands {

    /** How long a wrist must rest at the cheek before it counts as the anchor. */
    val minimumDwell: TickSpan = TickSpan.seconds(0.3)

    /**
     * The widest stretch a single frame gap can stand for, so a long gap between
     * detections is not read as a sustained anchor.
     */
    val maximumStep: TickSpan = TickSpan.seconds(0.1)

    /**
     * The side doing the drawing, or `null` when neither wrist sits at a cheek.
     *
     * @param samples the captured frames; order does not matter.
     */
    fun stringSide(
        samples: List<PoseSample>,
        aspect: FrameAspect,
        profile: PoseModelProfile,
    ): ImageSide? {
        val track = samples.sortedBy { it.at }
        var nearLeft = TickSpan.zero
        var nearRight = TickSpan.zero
        var votes = 0
        track.forEachIndexed { index, sample ->
            val pose = sample.pose ?: return@forEachIndexed
            val left = BodyMetrics.headDistance(Joint.leftWrist, pose, aspect)
            val right = BodyMetrics.headDistance(Joint.rightWrist, pose, aspect)
            if (left == null && right == null) return@forEachIndexed   // no wrist seen
            votes++

            // A wrist reading counts for the interval leading away from this
            // frame, capped at `maximumStep`.
            val next = if (index + 1 < track.size) track[index + 1].at - sample.at else TickSpan.zero
            val step = minOf(maxOf(next, TickSpan.zero), maximumStep)
            if (left != null && left <= profile.anchorNear) nearLeft += step
            if (right != null && right <= profile.anchorNear) nearRight += step
        }
        if (votes < profile.minimumVotes) return null

        // A wrist that merely passes the cheek must not win.
        if (
            nearLeft >= minimumDwell &&
            nearLeft.seconds >= profile.dwellRatio * nearRight.seconds
        ) return ImageSide.left
        if (
            nearRight >= minimumDwell &&
            nearRight.seconds >= profile.dwellRatio * nearLeft.seconds
        ) return ImageSide.right
        return null
    }
}
