package evvirel.videodelay.domain

/**
 * The coarse reason a clip was shortened.
 */
enum class TruncationReason {
    /** The buffer retained less than a requested playback or clip window. */
    bufferShorterThanRequested,
    /** A capture-format change interrupted the requested clip. */
    formatChangedMidWindow,
}
