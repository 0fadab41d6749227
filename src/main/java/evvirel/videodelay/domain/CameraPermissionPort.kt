package evvirel.videodelay.domain

interface CameraPermissionPort {
    fun current(): CameraPermission

    /** Asks for camera permission and returns the resulting state. */
    suspend fun request(): CameraPermission
}
