/*
 * Lists named body joints, each tied to a raw string that fromRaw can map back to the joint.
 */
package evvirel.videodelay.domain

enum class Joint(val rawValue: String) {
    leftEar("leftEar"),
    leftEye("leftEye"),
    rightEar("rightEar"),
    rightEye("rightEye"),
    neck("neck"),
    nose("nose"),
    leftShoulder("leftShoulder"),
    leftElbow("leftElbow"),
    leftWrist("leftWrist"),
    rightShoulder("rightShoulder"),
    rightElbow("rightElbow"),
    rightWrist("rightWrist"),
    root("root"),
    leftHip("leftHip"),
    leftKnee("leftKnee"),
    leftAnkle("leftAnkle"),
    rightHip("rightHip"),
    rightKnee("rightKnee"),
    rightAnkle("rightAnkle"),
    ;

    companion object {
        val allCases: List<Joint> = entries
        /**
         * Scans for an exact, case-sensitive match, so an unknown string such as "LeftEar" returns
         * null rather than throwing.
         */
        fun fromRaw(raw: String): Joint? = allCases.firstOrNull { it.rawValue == raw }
    }
}
