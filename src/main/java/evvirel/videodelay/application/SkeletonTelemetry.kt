/*
 * Polls the video pipeline for skeleton poses every 100 ms while drawing or detection is wanted.
 * It passes each pose to the draw callback and timestamped samples to onSample. The two setters
 * and suspend only change flags and then call settle. settle keeps the pipeline's skeleton switch,
 * the single polling coroutine and the overlay in step with those flags.
 */
package evvirel.videodelay.application

import evvirel.videodelay.domain.Pose
import evvirel.videodelay.domain.PoseSample
import evvirel.videodelay.domain.TickSpan
import evvirel.videodelay.domain.VideoPipelinePort

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SkeletonTelemetry(
    private val pipeline: VideoPipelinePort,
    private val scope: CoroutineScope,
    private val draw: (Pose?) -> Unit
) {
    private var wantsDrawing = false
    private var wantsDetection = false
    private var poller: Job? = null
    var onSample: ((PoseSample?) -> Unit)? = null

    fun setDrawing(on: Boolean) {
        if (on == wantsDrawing) return
        wantsDrawing = on
        settle()
    }

    fun setDetecting(on: Boolean) {
        if (on == wantsDetection) return
        wantsDetection = on
        settle()
    }

    private fun settle() {
        val want = wantsDrawing || wantsDetection
        // This compares with whether a poller exists, so the pipeline is switched only when the
        // flags go from none to some or back, not when a second flag joins the first.
        if (want != (poller != null)) pipeline.setSkeletonEnabled(want)

        if (want) {
            if (poller == null) {
                poller = scope.launch {
                    while (isActive) {
                        tick()
                        delay(interval)
                    }
                }
            }
        } else {
            poller?.cancel()
            poller = null
        }

        // The overlay is cleared whenever drawing is off, even when only detection changed.
        if (!wantsDrawing) draw(null)
    }

    fun pollForTesting() = tick()

    private fun tick() {
        if (wantsDrawing) draw(pipeline.pose())

        val onSample = onSample
        // Detection is skipped when no listener is set, even if it is wanted.
        val detecting = wantsDetection && onSample != null
        if (!detecting) return

        val ticks = pipeline.presentationTicks()
        if (ticks == null) {
            onSample(null)
            return
        }
        // With one second of staleness, a sample 1.5 s behind the current ticks yields a
        // PoseSample with a null pose that still carries the current ticks.
        val raw = pipeline.poseSample()
        // A pose older than the staleness window is reported as missing.
        val pose = if (raw != null && (ticks - raw.at).magnitude <= staleness) raw.pose else null
        onSample(PoseSample(pose, ticks))
    }

    fun suspend() {
        if (!wantsDrawing && !wantsDetection) return
        wantsDrawing = false
        wantsDetection = false
        settle()
    }

    companion object {
        val interval: Duration = 100.toDuration(DurationUnit.MILLISECONDS)
        val staleness: TickSpan = TickSpan.seconds(1.0)
    }
}
