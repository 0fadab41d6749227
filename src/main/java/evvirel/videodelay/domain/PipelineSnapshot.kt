package evvirel.videodelay.domain

/** A point-in-time photograph of the pipeline. Plain data - safe to publish across threads. */
data class PipelineSnapshot(
    val readiness: Readiness = Readiness.filling(0.0, 0.0),
    val bufferedSeconds: Double = 0.0,
    val bufferedBytes: Long = 0L,
    val capturedFramesDropped: ULong = 0uL,
    val encodedFrames: ULong = 0uL,
    val feedUnderruns: ULong = 0uL,
    val isRunning: Boolean = false,
    val hasSyncSample: Boolean = false,
    val pose: PoseCounters = PoseCounters(),
)
