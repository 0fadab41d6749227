/*
 * Derives the round-trip delay and clock offset from four exchange timestamps, in microseconds.
 */
package evvirel.videodelay.domain

data class ClockProbe(
    val t0: Long,
    val t1: Long,
    val t2: Long,
    val t3: Long,
) {
    val roundTripMicroseconds: Long
        get() = (t3 - t0) - (t2 - t1)

    val offsetMicroseconds: Long
        get() = ((t1 - t0) + (t2 - t3)) / 2
}
