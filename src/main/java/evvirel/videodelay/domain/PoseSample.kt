package evvirel.videodelay.domain

/**
 * One timestamped pose observation. `pose` is null when no body was useful
 * in that frame.
 */
data class PoseSample(

    /** Null when no body was useful. */
    val pose: Pose?,
    val at: Ticks,
) {

    companion object {
        /**
         * The pose of the latest sample in [track] at or before [instant], if that
         * sample is no more than [hold] older than [instant]; otherwise null.
         * [track] must be sorted by time.
         */
        fun pose(track: List<PoseSample>, instant: Ticks, hold: TickSpan): Pose? {
            // Floor search over the sorted track: the latest sample at or
            // before [instant].
            var found: PoseSample? = null
            var lo = 0
            var hi = track.lastIndex
            while (lo <= hi) {
                val mid = (lo + hi) / 2
                if (track[mid].at <= instant) {
                    found = track[mid]
                    lo = mid + 1
                } else {
                    hi = mid - 1
                }
            }
            val sample = found ?: return null
            return if (instant - sample.at <= hold) sample.pose else null
        }

        /** Default hold for [pose]: half a second. */
        val clipHold: TickSpan = TickSpan.seconds(0.5)
    }
}
