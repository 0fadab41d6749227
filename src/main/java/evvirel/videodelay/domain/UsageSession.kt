package evvirel.videodelay.domain

/**
 * The app's visibility pings, as a computation: given timestamps, what usage to record. Foreground arrivals of less
 * than 60 s away continue the same session — they must not inflate "open" (nor mark a new active device).
 */
class UsageSession {
    companion object {
        /** The origin of the day grid. */
        const val firstDay: Double = 1790553600.0
        const val resumeWindow: Double = 60.0
        private const val secondsPerDay: Double = 86400.0

        /** The usage bucket: the day's index counted down from 9999999 plus the date itself. */
        fun day(instant: Double): String {
            val index = 9999999L - (epochDay(instant) - epochDay(firstDay))
            return "${format07d(index)}-${date(instant)}"
        }

        fun date(instant: Double): String {
            val d = epochDay(instant) + 719468 // days since 0000-03-01
            val era = (if (d >= 0) d else d - 146096) / 146097
            val doe = d - era * 146097
            val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
            val y = yoe + era * 400
            val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
            val mp = (5 * doy + 2) / 153
            val day = doy - (153 * mp + 2) / 5 + 1
            val month = if (mp < 10) mp + 3 else mp - 9
            val year = y + if (month <= 2) 1 else 0
            return "${pad(year, 4)}-${pad(month, 2)}-${pad(day, 2)}"
        }

        private fun epochDay(at: Double): Long = kotlin.math.floor(at / secondsPerDay).toLong()
        private fun pad(value: Long, width: Int): String {
            val neg = value < 0
            val digits = (if (neg) -value else value).toString().padStart(width - (if (neg) 1 else 0), '0')
            return if (neg) "-$digits" else digits
        }

        private fun format07d(value: Long): String = pad(value, 7)
    }

    /** What a foreground arrival records, plus the day it falls in. */
    data class Arrival(val events: List<StatEvent>, val day: String)

    private var since: Double? = null
    private var away: Double? = null
    /** The app returned to the foreground: what to record, if anything. */
    fun arrived(now: Double, lastDay: String?, seenBefore: Boolean): Arrival {
        val day = date(now)
        // An arrival shortly after a departure is the same session resuming: only a fresh arrival counts the open.
        if (since != null && away != null && now - away!! < resumeWindow) {
            since = now
            away = null
            return Arrival(emptyList(), day)
        }
        since = now
        away = null
        val events = ArrayList<StatEvent>()
        if (!seenBefore) events += StatEvent.newUser
        if (lastDay != day) events += StatEvent.activeDevice
        events += StatEvent.open
        return Arrival(events, day)
    }

    /** The app left the foreground. */
    fun left(now: Double) {
        if (since == null) return
        away = now
    }

    fun copy(): UsageSession = UsageSession().also {
        it.since = since
        it.away = away
    }

    override fun equals(other: Any?): Boolean =
        other is UsageSession && other.since == since && other.away == away

    override fun hashCode(): Int = 31 * (since?.hashCode() ?: 0) + (away?.hashCode() ?: 0)

    override fun toString(): String = "UsageSession(since=$since, away=$away)"
}
