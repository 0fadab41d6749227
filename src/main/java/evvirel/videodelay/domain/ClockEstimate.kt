/*
 * A clock offset with its error bound, both in microseconds.
 */
package evvirel.videodelay.domain

data class ClockEstimate(
    val offsetMicroseconds: Long,
    val uncertaintyMicroseconds: Long,
)
