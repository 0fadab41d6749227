package evvirel.videodelay.application

import evvirel.videodelay.domain.PipelineSnapshot
import evvirel.videodelay.domain.VideoPipelinePort
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * A compact engine snapshot, read from the pipeline at a fixed cadence and published for subscribers. A polled
 * snapshot is published only when it differs from the current one.
 *
 * The host owns the coroutine scope and sets [hasSyncSample]; it is told the sync flag of every polled snapshot.
 */
class PipelineTelemetry(
    private val pipeline: VideoPipelinePort,
    private val scope: CoroutineScope,
) {

    private val _snapshot: MutableStateFlow<PipelineSnapshot> = MutableStateFlow(PipelineSnapshot())

    /** The engine snapshot, updated whenever a poll reads a changed value. */
    val snapshotFlow: StateFlow<PipelineSnapshot> = _snapshot.asStateFlow()

    /** The snapshot most recently published, or the empty value before any read. */
    val snapshot: PipelineSnapshot
        get() = _snapshot.value

    /** Told the latest sync flag after every poll. */
    var hasSyncSample: ((Boolean) -> Unit)? = null

    private var poller: Job? = null

    /** Starts the snapshot poll loop; idempotent. */
    fun start() {
        // A second call while the loop runs is ignored. stop() clears the job, so start() can
        // launch a fresh loop after it.
        if (poller != null) return

        poller = scope.launch {
            while (isActive) {
                val next: PipelineSnapshot = pipeline.snapshot()

                if (next != _snapshot.value) {
                    // Publish only on change, so an idle pipeline does not notify subscribers on every poll.
                    _snapshot.value = next
                }

                // This runs on every poll, even when the snapshot is unchanged, so the host hears
                // the sync flag every interval, unlike snapshotFlow subscribers.
                hasSyncSample?.invoke(next.hasSyncSample)
                // The first read happens right away on start. The delay is where cancellation
                // usually ends the loop.
                delay(interval)
            }
        }
    }

    /** Stops the poll loop and drops the job. */
    fun stop() {
        // Cancellation is cooperative and does not wait. An iteration in progress may still finish
        // its callback before the loop exits.
        poller?.cancel()
        poller = null
    }

    companion object {
        /** The poll cadence. */
        val interval: Duration = 500.milliseconds
    }
}
