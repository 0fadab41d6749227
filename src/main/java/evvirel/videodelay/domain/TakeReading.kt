package evvirel.videodelay.domain

/**
 * A car reading. Either or both fields may be present.
 */
data class TakeReading(
    val kmh: Double?,
    val holdSeconds: Double?,
) {
    val isEmpty: Boolean get() = kmh == null && holdSeconds == null
}
