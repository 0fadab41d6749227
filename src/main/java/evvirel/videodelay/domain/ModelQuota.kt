package evvirel.videodelay.domain

/**
 * Whether another sample may enter the sender's queue.
 */
object ModelQuota {
    /** Admitted samples per window. */
    const val perHour: Int = 30

    /** The window in seconds. */
    const val window: Double = 3_600.0

    /** The longest admissible take, in seconds. */
    const val longestTake: Double = 90.0

    /**
     * Whether another sample may enter the sender's queue at [now].
     *
     * @param times Admission times, oldest to newest.
     * @param now   The current time in seconds.
     */
    fun admits(times: List<Double>, now: Double): Boolean = pruned(times, now).size < perHour

    /**
     * [times] with everything outside the current window removed, including
     * times later than [now].
     */
    fun pruned(times: List<Double>, now: Double): List<Double> =
        times.filter { now - it < window && it <= now }
}
