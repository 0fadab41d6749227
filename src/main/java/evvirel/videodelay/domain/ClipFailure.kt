package evvirel.videodelay.domain

/** Why a clip could not be produced or saved. */
enum class ClipFailure {
    /** There were no buffered frames to write. */
    nothingBuffered,
    /** The scratch-file write failed for an unspecified reason. */
    writeFailed,
    /** The scratch-file write failed out of disk space. */
    outOfSpace,
    /** Access to the photo library was not granted. */
    libraryDenied,
    /** The finished scratch file could not be saved to the photo library. */
    librarySaveFailed;

    companion object {
        val allCases: List<ClipFailure> = entries
    }
}
