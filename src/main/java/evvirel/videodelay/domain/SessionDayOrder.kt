/*
 * Orders sessions by day alone, so sessions on the same day compare as equal.
 */
package evvirel.videodelay.domain

import java.util.Comparator

/** Orders sessions by day. */
class SessionDayOrder : Comparator<ArcheryStats.Session> {
    override fun compare(a: ArcheryStats.Session, b: ArcheryStats.Session): Int =
        a.day.compareTo(b.day)
}
