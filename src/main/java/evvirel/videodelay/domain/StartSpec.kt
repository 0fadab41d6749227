package evvirel.videodelay.domain

/** Mode plus capture target (size, frame rate, bitrate) for one start. */
data class StartSpec(
    val mode: Mode,
    val width: Long,
    val height: Long,
    val fps: Long,
    val bitrate: Long,
) {
    /** Takes the capture target from [profile]. */
    constructor(mode: Mode, profile: CaptureProfile) : this(mode, profile.width, profile.height, profile.framesPerSecond, profile.bitrate)
}
