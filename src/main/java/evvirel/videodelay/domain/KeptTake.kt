package evvirel.videodelay.domain

/**
 * A take kept in the gallery: its [id], its length in [seconds], when it was recorded
 * ([recordedAt], in seconds), where it came from, and the reading stored for it.
 */
data class KeptTake(
    val id: TakeID,
    val seconds: Double,
    val recordedAt: Double,
    val origin: TakeOrigin,
    val reading: TakeReading?,
)
