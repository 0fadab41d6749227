package evvirel.videodelay.application

import evvirel.videodelay.domain.Activity
import evvirel.videodelay.domain.KeyMomentKind
import evvirel.videodelay.domain.LinkTransport
import evvirel.videodelay.domain.Rung
import evvirel.videodelay.domain.SpeedSample
import evvirel.videodelay.domain.StatEvent
import evvirel.videodelay.domain.StatsPort
import evvirel.videodelay.domain.TimedUse
import kotlin.math.max

/**
 * What one session did, gathered while it runs.
 *
 * Session facts and time spent are collected and sent on [disappeared];
 * recordings, imports, taps and analysis results are sent as they happen.
 * The `now` function supplies the clock in seconds.
 */
class UsageReporter(
    private val stats: StatsPort,
    private val now: () -> Double,
) {

    // ---- about this run: each fact is kept once
    private var facts = mutableSetOf<StatEvent>()
    private var isForeground = false
    private var fedAConsole = false

    // ---- about the time: which use is running and how long each has run
    private var activity: Activity = Activity.framing
    private var reviewingLibrary: Boolean? = null
    private var running: Pair<TimedUse, Double>? = null
    private var spent = mutableMapOf<TimedUse, Double>()

    // ---- what has been counted per clip, and which clips' speeds were sent:
    // each at most once per foreground session.
    private var counted = mutableMapOf<StatEvent, MutableSet<String>>()
    private var speeds = mutableMapOf<String, SpeedSample>()
    private var speedsSent = mutableSetOf<String>()

    // ---- attendance

    fun appeared() {
        if (isForeground) return
        isForeground = true
        fedAConsole = false
        counted.clear()
        speedsSent.clear()
        stats.appeared()
        restartClock()
    }

    fun disappeared() {
        if (!isForeground) return
        isForeground = false
        // a session that never fed a console is reported as standalone.
        if (!fedAConsole) facts.add(StatEvent.standalone)

        restartClock()
        sendSpeeds()
        for (use in TimedUse.allCases) {
            spent[use]?.let { seconds ->
                facts.add(StatEvent.time(seconds, use))
            }
        }
        spent.clear()
        flush()
        stats.disappeared()
    }

    // ---- shots

    fun recorded(seconds: Double, framesPerSecond: Long) {
        val batch = mutableListOf(StatEvent.recording(seconds))
        StatEvent.rate(framesPerSecond)?.let { batch.add(it) }
        stats.record(batch)
    }

    fun imported() = stats.record(StatEvent.imports)

    // ---- the things that point somewhere else

    fun tappedEvviRel() = stats.record(StatEvent.evvirelTap)

    fun tappedStar() = stats.record(StatEvent.starTap)

    fun tappedStore() = stats.record(StatEvent.storeTap)

    // ---- reading the shot

    /**
     * Records what the analysis of a clip found.
     *
     * May be called more than once for the same clip; each event is counted
     * only once per clip. The arrow's speed is kept as the latest answer until
     * it is sent.
     */
    fun analysed(clip: String, fromLibrary: Boolean, findings: ClipFindings) {
        val batch = mutableListOf<StatEvent>()
        if (findings.isShot) {
            batch.add(if (fromLibrary) StatEvent.shotsLibrary else StatEvent.shotsRecord)
        }
        if (findings.speed != null) batch.add(StatEvent.arrowSpeed)
        if (findings.hasHold) batch.add(StatEvent.faceHold)

        KeyMomentKind.entries
            .filter { it in findings.kinds }
            .map { batch.add(StatEvent.moment(it, fromLibrary)) }

        // count once per clip: re-reading it must not count it again.
        val fresh = batch.filter { counted.getOrPut(it) { mutableSetOf() }.add(clip) }

        if (clip !in speedsSent) {
            // keep the latest answer; only what is still the answer gets sent.
            findings.speed?.let { speeds[clip] = it } ?: speeds.remove(clip)
        }

        // each totals group is recorded separately, at most four events per call.
        for (totals in listOf("stats", "moments")) {
            fresh.filter { it.totals == totals }.chunked(4).forEach { stats.record(it) }
        }
    }

    /** Sends the kept speeds of clips whose speed has not been sent yet. */
    private fun sendSpeeds() {
        for ((clip, sample) in speeds) {
            if (speedsSent.add(clip)) stats.recordSpeed(sample)
        }
        speeds.clear()
    }

    // ---- time spent: which screen is up, and for how long

    fun activityChanged(activity: Activity) {
        this.activity = activity
        restartClock()
    }

    fun reviewOpened(fromLibrary: Boolean) {
        reviewingLibrary = fromLibrary
        restartClock()
    }

    fun reviewClosed() {
        reviewingLibrary = null
        restartClock()
        sendSpeeds()
    }

    /**
     * Credits the elapsed span to whatever was up, then moves the clock on.
     * Called at every point where what is up could have changed, so that the
     * time is taken as it passes.
     */
    private fun restartClock() {
        val instant = now()
        running?.let { (use, since) ->
            spent[use] = (spent[use] ?: 0.0) + max(0.0, instant - since)
        }
        running = getCurrentUse()?.let { use -> use to instant }
    }

    /** The use being timed right now, or null when nothing is timed. */
    private fun getCurrentUse(): TimedUse? {
        if (!isForeground) return null
        if (reviewingLibrary == true) return TimedUse.library
        return when (activity) {
            Activity.delayed -> TimedUse.delay
            Activity.recording -> TimedUse.record
            Activity.framing -> null
        }
    }

    // ---- one fact from inside a session

    fun fedAConsole(transport: LinkTransport?) {
        fedAConsole = true
        when (transport) {
            null -> {}
            LinkTransport.peerToPeer -> facts.add(StatEvent.linkP2P)
            LinkTransport.localNetwork -> facts.add(StatEvent.linkLAN)
        }
    }

    fun usedLive() {
        facts.add(StatEvent.liveMode)
    }

    fun usedGrid() {
        facts.add(StatEvent.gridOn)
    }

    fun usedSkeleton() {
        facts.add(StatEvent.skeletonOn)
    }

    fun usedGuides() {
        facts.add(StatEvent.linesOn)
    }

    fun usedDelay(seconds: Double) {
        facts.add(StatEvent.delay(seconds))
    }

    fun degraded(rung: Rung) {
        if (rung.ordinal < Rung.reducedRate.ordinal) return
        // kept once per session however often the ladder steps down.
        facts.add(StatEvent.degraded)
    }

    // ---- going

    private fun flush() {
        val pending = facts.sortedWith(compareBy({ it.totals }, { it.rawValue }))
        facts.clear()
        pending.chunked(4).forEach { stats.record(it) }
    }
}
