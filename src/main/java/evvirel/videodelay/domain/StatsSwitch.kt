/*
 * Wraps another StatsPort as a kill switch. isOn is volatile, so a flip on one thread is seen by
 * callers on others. The inherited single-event record calls the gated list overload, so it is
 * dropped too.
 */
package evvirel.videodelay.domain

/** Forwards to [inner] only while [isOn]. */
class StatsSwitch(
    private val inner: StatsPort,
    @Volatile var isOn: Boolean,
) : StatsPort {
    override fun record(events: List<StatEvent>) {
        if (isOn) inner.record(events)
    }
    override fun submit(writes: List<StatWrite>) {
        if (isOn) inner.submit(writes)
    }
    override fun recordSpeed(sample: SpeedSample) {
        if (isOn) inner.recordSpeed(sample)
    }
    override fun appeared() {
        if (isOn) inner.appeared()
    }
    override fun disappeared() {
        if (isOn) inner.disappeared()
    }
}
