package evvirel.videodelay.domain

/** The metadata of one sample. */
data class SampleMeta(
    val pts: Ticks,
    val duration: TickSpan,
    val byteCount: Long,
    /** Keyframe: a decode can begin here. */
    val isSync: Boolean,
    val formatEpoch: UInt,
)
