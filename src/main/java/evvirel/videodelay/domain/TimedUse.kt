/*
 * Maps each of three timed activities to an ordered list of nine StatEvent buckets, and allCases
 * lists the activities in declaration order.
 */
package evvirel.videodelay.domain

/** A timed activity whose durations are counted in stat-event buckets. */
enum class TimedUse {
    delay,
    record,
    library,

    /**
     * The lone semicolon ends the entry list so that members can follow.
     */
    ;

    /**
     * The getter builds a fresh list on each read, and the exhaustive when means a new entry fails
     * to compile until it gets its own bucket list.
     */
    internal val buckets: List<StatEvent> get() = when (this) {
        TimedUse.delay -> listOf(
            StatEvent.delay30s,
            StatEvent.delay1m,
            StatEvent.delay2m,
            StatEvent.delay5m,
            StatEvent.delay10m,
            StatEvent.delay20m,
            StatEvent.delay30m,
            StatEvent.delay60m,
            StatEvent.delay60plus,
        )
        TimedUse.record -> listOf(
            StatEvent.record30s,
            StatEvent.record1m,
            StatEvent.record2m,
            StatEvent.record5m,
            StatEvent.record10m,
            StatEvent.record20m,
            StatEvent.record30m,
            StatEvent.record60m,
            StatEvent.record60plus,
        )
        TimedUse.library -> listOf(
            StatEvent.library30s,
            StatEvent.library1m,
            StatEvent.library2m,
            StatEvent.library5m,
            StatEvent.library10m,
            StatEvent.library20m,
            StatEvent.library30m,
            StatEvent.library60m,
            StatEvent.library60plus,
        )
    }

    companion object {
        val allCases: List<TimedUse> = entries
    }
}
