/*
 * Pairs a NormalizedPoint with a Double confidence as one reading.
 */
package evvirel.videodelay.domain

data class JointReading(
    val point: NormalizedPoint,
    val confidence: Double,
)
