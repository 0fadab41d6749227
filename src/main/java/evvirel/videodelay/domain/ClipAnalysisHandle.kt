package evvirel.videodelay.domain

/**
 * **An in-flight analysis — pull-based.**
 *
 * You ask for the pose at an instant; the answer depends on how far the
 * analysis has got.
 */
interface ClipAnalysisHandle {
    /** The pose at this instant, or null when there is none yet. */
    fun pose(instant: Ticks): Pose?

    /** The finished track, or null while it is still running. */
    fun finishedTrack(): List<PoseSample>?

    /** Whether the track is complete. */
    val isComplete: Boolean get() = true

    /** How far the analysis has got, as a fraction. */
    fun progress(): Double

    /** Stops the analysis. */
    fun cancel()
}
