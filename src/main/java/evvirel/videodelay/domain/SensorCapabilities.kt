package evvirel.videodelay.domain

/**
 * Snapshot of what one emplacement can supply: its capture formats and cameras.
 */
data class SensorCapabilities(
    val formats: List<CaptureFormat>,
    val cameras: List<CameraFacing>,
) {
    /**
     * True when some advertised format matches the requested size and fps exactly.
     */
    fun supports(spec: StartSpec): Boolean = formats.any {
        it.width == spec.width && it.height == spec.height && it.fps == spec.fps
    }
}
