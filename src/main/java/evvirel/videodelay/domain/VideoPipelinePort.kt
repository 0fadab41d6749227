package evvirel.videodelay.domain

/**
 * The video pipeline the view models drive; they hold only this interface.
 */
interface VideoPipelinePort {
    // Lifecycle
    fun start(mode: Mode, camera: CameraFacing, profile: CaptureProfile, budget: RingBudget)
    fun startSending(camera: CameraFacing, profile: CaptureProfile)
    fun startRecording(camera: CameraFacing, profile: CaptureProfile, budget: RingBudget)
    fun stop()

    // Profile / zoom / delay
    fun applyProfile(profile: CaptureProfile)
    fun setDelay(delay: TickSpan)
    fun setZoom(zoom: Double)

    // Callbacks
    fun onLenses(handler: (CameraLenses) -> Unit)

    // Skeleton rendering
    fun setSkeletonEnabled(on: Boolean)
    fun pose(): Pose?
    val poseModel: PoseModelProfile
    fun poseSample(): PoseSample?
    fun presentationTicks(): Ticks?

    // Diagnostics
    fun snapshot(): PipelineSnapshot
    fun onFailure(handler: (PipelineFailure) -> Unit)
}
