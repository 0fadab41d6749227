/*
 * Every stats call, including speed samples and appear or disappear signals, returns Unit and
 * keeps no state, so call order makes no difference.
 */
package evvirel.videodelay.domain

/** A [StatsPort] that discards everything. */
class SilentStats : StatsPort {
    override fun record(events: List<StatEvent>) = Unit
    override fun submit(writes: List<StatWrite>) = Unit
    override fun recordSpeed(sample: SpeedSample) = Unit
    override fun appeared() = Unit
    override fun disappeared() = Unit
}
