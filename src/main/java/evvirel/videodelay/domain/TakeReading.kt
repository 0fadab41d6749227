package evvirel.videodelay.domain

/**
 * A take's reading: the arrow's speed and the hold time. Either or both fields may be present.
 */
data class TakeReading(
    val kmh: Double?,
    val holdSeconds: Double?,
) {
    /**
     * Null in both fields only; a zero reading is not empty.
     */
    val isEmpty: Boolean get() = kmh == null && holdSeconds == null
}
