// Stands in for the statistics server (StatsPort): what it would receive is appended to a log.
package evvirel.videodelay.stubs

import evvirel.videodelay.domain.SpeedSample
import evvirel.videodelay.domain.StatEvent
import evvirel.videodelay.domain.StatWrite
import evvirel.videodelay.domain.StatsPort
import java.io.File
import java.time.Instant

/** Appends each call, one line with its time, to `stats.log` in the data folder [home]. */
class StatsLog(home: File) : StatsPort {
    private val file = File(home, "stats.log")

    private fun append(line: String) {
        println("[stats] $line")
        file.parentFile?.mkdirs()
        file.appendText("${Instant.now()} $line\n")
    }

    override fun record(events: List<StatEvent>) = append("record ${events.joinToString(" ") { it.rawValue }}")

    override fun submit(writes: List<StatWrite>) = append("submit " + writes.joinToString("; ") { w ->
        "${w.claim.collection}: ${w.events.joinToString(" ") { it.rawValue }}${w.note?.let { " note \"$it\"" } ?: ""}"
    })

    override fun recordSpeed(sample: SpeedSample) = append("speed $sample")

    override fun appeared() = append("appeared")

    override fun disappeared() = append("disappeared")
}
