// Stands in for the pose model run over a recorded clip (ClipAnalysisPort): it reads the joints the
// clip file holds and walks them at the asked stride.
package evvirel.videodelay.stubs

import evvirel.videodelay.domain.ClipAnalysisHandle
import evvirel.videodelay.domain.ClipAnalysisPort
import evvirel.videodelay.domain.ClipRef
import evvirel.videodelay.domain.Pose
import evvirel.videodelay.domain.PoseModelProfile
import evvirel.videodelay.domain.PoseSample
import evvirel.videodelay.domain.TickSpan
import evvirel.videodelay.domain.Ticks
import java.io.File
import kotlin.math.floor

/**
 * Walks a clip file's frames at the asked stride, keeping the one person [poseModel] reads in each.
 * Each progress read walks one more second of the clip, as a model working through the frames
 * would; an unreadable file walks as a clip with nobody in it.
 */
class ClipPoseModel(override val poseModel: PoseModelProfile = PoseModelProfile.visionRevision2) : ClipAnalysisPort {
    override fun analyse(clip: ClipRef, stride: TickSpan): ClipAnalysisHandle {
        println("[pose model] analyse ${clip.url} (${clip.seconds}s) every ${stride.seconds}s")
        val scene = runCatching { Scene.read(File(clip.url)) }.getOrElse { Scene.empty }
        return Walk(scene, clip.seconds, if (stride > TickSpan.zero) stride else TickSpan.seconds(1.0 / 30))
    }

    /** One walk over [scene], [seconds] long, a sample every [stride]. */
    private inner class Walk(val scene: Scene, seconds: Double, val stride: TickSpan) : ClipAnalysisHandle {
        private val count = floor(seconds / stride.seconds).toInt() + 1
        private val walked = mutableListOf<PoseSample>()
        private var cancelled = false

        override fun pose(instant: Ticks): Pose? = PoseSample.pose(walked, instant, PoseSample.clipHold)

        override fun finishedTrack(): List<PoseSample>? = if (walked.size == count) walked.toList() else null

        override fun progress(): Double {
            if (!cancelled && walked.size < count) {
                repeat(minOf(count - walked.size, (1.0 / stride.seconds).toInt() + 1)) {
                    val at = Ticks(stride.nanoseconds * walked.size)
                    walked += PoseSample(Pose.chosen(listOf(scene.readings(at.nanoseconds / 1e9)), poseModel), at)
                }
                if (walked.size == count) println("[pose model] walked $count samples, ${walked.count { it.pose != null }} with a person")
            }
            return walked.size.toDouble() / count
        }

        override fun cancel() {
            if (!cancelled && walked.size < count) println("[pose model] cancel at ${walked.size}/$count")
            cancelled = true
        }
    }
}
