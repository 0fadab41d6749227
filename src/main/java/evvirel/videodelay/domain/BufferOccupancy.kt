/*
 * Judges a delay buffer's readiness from the index's oldest and newest timestamps and the current
 * time: an empty index means filling, more than two seconds since the newest sample means stalled,
 * and otherwise it is ready once the buffered span covers the requested delay.
 */
package evvirel.videodelay.domain

object BufferOccupancy {
    val stallThreshold: TickSpan = TickSpan.seconds(2.0)

    fun readiness(index: SampleIndex, requestedDelay: TickSpan, now: Ticks): Readiness {
        val oldest = index.oldestPTS
        val newest = index.newestPTS
        if (oldest == null || newest == null) {
            return Readiness.filling(
                fraction = 0.0,
                secondsRemaining = swiftMax(0.0, requestedDelay.seconds),
            )
        }
        if (now - newest > stallThreshold) {
            return Readiness.stalled(newest)
        }
        if (requestedDelay <= TickSpan.zero) {
            return Readiness.ready(TickSpan.zero)
        }
        val available = newest - oldest
        return if (available >= requestedDelay) {
            Readiness.ready(requestedDelay)
        } else {
            // Example: 3 s buffered against a 5 s delay gives a ratio of 0.6 and 2 s still to
            // fill.
            val fraction = swiftMin(1.0, swiftMax(0.0, available.seconds / requestedDelay.seconds))
            Readiness.filling(fraction, swiftMax(0.0, (requestedDelay - available).seconds))
        }
    }
}
