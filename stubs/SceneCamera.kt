// Stands in for the camera, its encoder, delay ring and pose model (VideoPipelinePort) and the clip
// writer (ClipWriterPort): it "films" a scene file, and a clip is a scratch file of the scene's span.
package evvirel.videodelay.stubs

import evvirel.videodelay.domain.CameraFacing
import evvirel.videodelay.domain.CameraLenses
import evvirel.videodelay.domain.CaptureProfile
import evvirel.videodelay.domain.ClipEnd
import evvirel.videodelay.domain.ClipError
import evvirel.videodelay.domain.ClipFailure
import evvirel.videodelay.domain.ClipRef
import evvirel.videodelay.domain.ClipStart
import evvirel.videodelay.domain.ClipWriterPort
import evvirel.videodelay.domain.Mode
import evvirel.videodelay.domain.PipelineFailure
import evvirel.videodelay.domain.PipelineSnapshot
import evvirel.videodelay.domain.Pose
import evvirel.videodelay.domain.PoseCounters
import evvirel.videodelay.domain.PoseModelProfile
import evvirel.videodelay.domain.PoseSample
import evvirel.videodelay.domain.Readiness
import evvirel.videodelay.domain.RingBudget
import evvirel.videodelay.domain.TickSpan
import evvirel.videodelay.domain.Ticks
import evvirel.videodelay.domain.TruncationReason
import evvirel.videodelay.domain.VideoPipelinePort
import java.io.File
import java.util.UUID

/**
 * A camera filming [scene] (nobody and silence when null) from the moment it starts, on a capture
 * clock read from [clock] (real time by default). What it shows, and the poses it detects, are
 * the scene at the presented instant: the delay behind the live edge in delayed mode, the live
 * edge otherwise. A clip starts at the keyframe at or before its start, within what the ring
 * holds, and is written to [scratch]. Polled reads (pose, presentation, snapshot) print nothing.
 */
class SceneCamera(
    scene: File?,
    private val scratch: File,
    private val clock: () -> Ticks = { Ticks(System.nanoTime()) },
) : VideoPipelinePort, ClipWriterPort {
    private val film = scene?.let { Scene.read(it) } ?: Scene.empty
    private var startedAt: Ticks? = null
    private var filmedFrom: Ticks? = null
    private var stoppedAt: Ticks? = null
    private var delayed = false
    private var profile = CaptureProfile.standard
    private var budget = RingBudget.standard
    private var delay = TickSpan.zero
    private var skeleton = false
    private var lenses: ((CameraLenses) -> Unit)? = null
    private var clip: Pair<Ticks, TruncationReason?>? = null

    override val poseModel: PoseModelProfile = PoseModelProfile.visionRevision2

    override fun start(mode: Mode, camera: CameraFacing, profile: CaptureProfile, budget: RingBudget) {
        println("[camera] start $mode ${camera.rawValue} ${profile.height}p${profile.framesPerSecond}, ring ${budget.maxSpan.seconds}s")
        run(mode == Mode.delayed, camera, profile, budget)
    }

    override fun startSending(camera: CameraFacing, profile: CaptureProfile) {
        println("[camera] start sending ${camera.rawValue} ${profile.height}p${profile.framesPerSecond}")
        run(false, camera, profile, RingBudget.recording(profile))
    }

    override fun startRecording(camera: CameraFacing, profile: CaptureProfile, budget: RingBudget) {
        println("[camera] start recording ${camera.rawValue} ${profile.height}p${profile.framesPerSecond}, ring ${budget.maxSpan.seconds}s")
        run(false, camera, profile, budget)
    }

    private fun run(delayed: Boolean, camera: CameraFacing, profile: CaptureProfile, budget: RingBudget) {
        this.delayed = delayed; this.profile = profile; this.budget = budget
        startedAt = clock()
        filmedFrom = startedAt
        stoppedAt = null
        lenses?.invoke(if (camera == CameraFacing.back) CameraLenses(listOf(0.5, 1.0, 2.0), 0.5..10.0) else CameraLenses.single)
    }

    override fun stop() {
        println("[camera] stop")
        stoppedAt = clock()
        startedAt = null
    }

    override fun applyProfile(profile: CaptureProfile) {
        println("[camera] applyProfile ${profile.width}x${profile.height} ${profile.framesPerSecond} fps ${profile.bitrate} bit/s")
        this.profile = profile
    }

    override fun setDelay(delay: TickSpan) {
        println("[camera] setDelay ${delay.seconds}s")
        this.delay = delay
    }

    override fun setZoom(zoom: Double) = println("[camera] setZoom ${zoom}x")

    override fun onLenses(handler: (CameraLenses) -> Unit) {
        println("[camera] onLenses")
        lenses = handler
    }

    /** A filmed scene never fails: the handler is never called. */
    override fun onFailure(handler: (PipelineFailure) -> Unit) = println("[camera] onFailure")

    override fun setSkeletonEnabled(on: Boolean) {
        println("[camera] skeleton ${if (on) "on" else "off"}")
        skeleton = on
    }

    /** The frame on screen: the latest frame at or before the presented instant, null before the ring fills. */
    override fun presentationTicks(): Ticks? {
        val start = startedAt ?: return null
        val shown = clock() - shownDelay - start
        if (shown < TickSpan.zero) return null
        val fps = profile.framesPerSecond
        return start + TickSpan(shown.nanoseconds * fps / 1_000_000_000 * 1_000_000_000 / fps)
    }

    override fun pose(): Pose? = poseSample()?.pose

    override fun poseSample(): PoseSample? {
        if (!skeleton) return null
        val at = presentationTicks() ?: return null
        return PoseSample(Pose.chosen(listOf(film.readings(sceneTime(at))), poseModel), at)
    }

    override fun snapshot(): PipelineSnapshot {
        val start = startedAt ?: return PipelineSnapshot()
        val elapsed = clock() - start
        val buffered = minOf(elapsed, budget.maxSpan).seconds
        val wanted = shownDelay
        return PipelineSnapshot(
            readiness = if (elapsed >= wanted) Readiness.ready(wanted)
                else Readiness.filling(elapsed.seconds / wanted.seconds, (wanted - elapsed).seconds),
            bufferedSeconds = buffered,
            bufferedBytes = (buffered * profile.bitrate / 8).toLong(),
            encodedFrames = (elapsed.seconds * profile.framesPerSecond).toLong().toULong(),
            isRunning = true,
            hasSyncSample = true,
            pose = PoseCounters(hertz = if (skeleton) 10.0 else 0.0, isOn = skeleton, isDetecting = skeleton),
        )
    }

    override fun begin(start: ClipStart) {
        val started = startedAt ?: throw ClipError(ClipFailure.nothingBuffered, "begin: the camera is not running")
        val live = clock()
        val wanted = minOf(live, if (start is ClipStart.from) start.at else presentationTicks() ?: started)
        val oldest = maxOf(started, live - budget.maxSpan)
        // The clip opens at the keyframe at or before the wanted instant, or the first one the ring still holds.
        val key = maxOf(1L, profile.keyframeInterval.nanoseconds)
        fun keyframe(at: Ticks, up: Long) = started + TickSpan(((at - started).nanoseconds + up) / key * key)
        val opened = if (keyframe(wanted, 0) >= oldest) keyframe(wanted, 0) to null
            else keyframe(oldest, key - 1) to TruncationReason.bufferShorterThanRequested
        clip = opened
        println("[camera] begin clip $start: from ${(opened.first - started).seconds}s${opened.second?.let { ", $it" } ?: ""}")
    }

    override suspend fun end(at: ClipEnd, discardingShorterThan: TickSpan): ClipRef? {
        val (from, truncated) = clip ?: throw ClipError(ClipFailure.nothingBuffered, "end: no clip is open")
        clip = null
        // A take still open when the camera stopped ends at the stop.
        val base = filmedFrom ?: throw ClipError(ClipFailure.nothingBuffered, "end: the camera never ran")
        val live = if (startedAt == null) stoppedAt ?: clock() else clock()
        val shown = presentationTicks() ?: (live - shownDelay)
        val until = minOf(live, if (at is ClipEnd.at) at.at else shown)
        val span = until - from
        if (span < discardingShorterThan) {
            println("[camera] end clip $at: ${span.seconds}s, shorter than ${discardingShorterThan.seconds}s, discarded")
            return null
        }
        scratch.mkdirs()
        val file = File(scratch, "clip-${UUID.randomUUID()}.json")
        file.writeText(film.clip((from - base).seconds, span.seconds).toString())
        println("[camera] end clip $at: ${span.seconds}s written to ${file.path}")
        return ClipRef(file.path, span.seconds, truncated, from)
    }

    /** How far the screen runs behind the live edge: the delay in delayed mode, none otherwise. */
    private val shownDelay: TickSpan get() = if (delayed) delay else TickSpan.zero

    /** Seconds into the scene of capture instant [at]. */
    private fun sceneTime(at: Ticks): Double = (at - (startedAt ?: at)).seconds
}
