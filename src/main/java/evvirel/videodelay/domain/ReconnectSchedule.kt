/*
 * Maps a reconnect attempt count to a wait that doubles from one second and is capped at fifteen.
 */
package evvirel.videodelay.domain

object ReconnectSchedule {
    fun delay(afterAttempt: Long): TickSpan {
        return when (afterAttempt) {
            in Long.MIN_VALUE..0L -> TickSpan.seconds(1.0)
            1L -> TickSpan.seconds(1.0)
            2L -> TickSpan.seconds(2.0)
            3L -> TickSpan.seconds(4.0)
            4L -> TickSpan.seconds(8.0)
            else -> TickSpan.seconds(15.0)
        }
    }
}
