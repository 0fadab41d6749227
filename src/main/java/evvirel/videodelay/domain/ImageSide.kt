package evvirel.videodelay.domain

/** Which side of the person's image one connected device reports on. */
enum class ImageSide {
    left,
    right,
    ;

    // The joints on this side of the image.
    val wrist: Joint get() = if (this == left) Joint.leftWrist else Joint.rightWrist
    val elbow: Joint get() = if (this == left) Joint.leftElbow else Joint.rightElbow
    val shoulder: Joint get() = if (this == left) Joint.leftShoulder else Joint.rightShoulder

    /**
     * With only two sides, the opposite of the opposite is always the side itself.
     */
    val opposite: ImageSide get() = if (this == left) right else left

    companion object {
        /**
         * Declaration order: left, then right.
         */
        val allCases: List<ImageSide> = entries
    }
}
