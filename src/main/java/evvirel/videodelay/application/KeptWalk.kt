package evvirel.videodelay.application

import evvirel.videodelay.domain.ClipAnalysisHandle
import evvirel.videodelay.domain.Pose
import evvirel.videodelay.domain.PoseSample
import evvirel.videodelay.domain.Ticks

/**
 * Play-back of a finished session: poses are interpolated from the
 * stored track with the clip hold, and the analysis is always complete.
 */
internal class KeptWalk(
    private val track: List<PoseSample>,
) : ClipAnalysisHandle {
    override fun progress(): Double = 1.0

    override fun pose(instant: Ticks): Pose? = PoseSample.pose(track, instant, PoseSample.clipHold)

    override fun finishedTrack(): List<PoseSample> = track

    override fun cancel() {}
}
