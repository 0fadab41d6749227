/*
 * Sink for usage stats; the single-event record wraps its event in a one-element list and calls
 * the list overload.
 */
package evvirel.videodelay.domain

interface StatsPort {
    fun record(events: List<StatEvent>)
    fun submit(writes: List<StatWrite>)
    fun recordSpeed(sample: SpeedSample)
    /** Paired with [disappeared]. */
    fun appeared()
    /** See [appeared]. */
    fun disappeared()

    fun record(event: StatEvent) = record(listOf(event))
}
