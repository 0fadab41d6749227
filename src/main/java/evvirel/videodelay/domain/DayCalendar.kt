package evvirel.videodelay.domain

import kotlin.math.floor

/** A way of cutting time into days. */
fun interface DayCalendar {
    /** The instant at which the day containing `date` begins. */
    fun startOfDay(date: Double): Double

    companion object {
        /** Days that begin at midnight of a fixed offset from UTC, in seconds. */
        fun fixedOffset(offset: Double): DayCalendar = DayCalendar { date ->
            floor((date + offset) / 86_400.0) * 86_400.0 - offset
        }
    }
}
