package evvirel.videodelay.domain

/**
 * **The port an export composes against, so the export loop can be tested
 * without a model.**
 */
interface ClipAnalysisPort {
    /** Returns a handle to the clip's analysis at the given sample stride. */
    fun analyse(clip: ClipRef, stride: TickSpan): ClipAnalysisHandle

    /** Which model this backend runs. */
    val poseModel: PoseModelProfile
}
