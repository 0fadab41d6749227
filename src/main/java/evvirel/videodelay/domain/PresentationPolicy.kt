package evvirel.videodelay.domain

/**
 * How delay is applied at presentation time, decided purely from indices.
 *
 * Time only moves through [Ticks]. The caller reads the timebase itself and passes the
 * already-taken `timebaseNow`, so every step function here is a pure function of its
 * arguments.
 *
 * The decoder is fed ahead of the timebase: we decide here which compressed sample to
 * hand over, never how long to sleep for it.
 */
object PresentationPolicy {
    /**
     * How far past the timebase we allow feeding to run.
     */
    val feedLead: TickSpan = TickSpan.seconds(1.0)

    /**
     * The feed lead used for a given delay: the smaller of [feedLead] and half the delay.
     */
    fun lead(delay: TickSpan): TickSpan = minOf(feedLead, TickSpan.seconds(delay.seconds / 2))

    /**
     * Where to restart feeding for a seek to `target`, or not ready. A `target` below
     * `notBefore` is not ready either.
     */
    fun seek(index: SampleIndex, target: Ticks, notBefore: Ticks? = null): SeekPlan {
        val oldest = index.oldestPTS ?: return SeekPlan.notReady
        val newest = index.newestPTS ?: return SeekPlan.notReady
        if (target < oldest || target > newest) {
            // The target lies outside what the index currently holds.
            return SeekPlan.notReady
        }
        if (notBefore != null && target < notBefore) {
            return SeekPlan.notReady
        }
        val slot = index.syncSlot(target) ?: return SeekPlan.notReady
        return SeekPlan.start(slot, target, target)
    }

    /**
     * One step of feeding.
     *
     * Returns `null` when there is no sample at `at`, or when its presentation time is
     * beyond `timebaseNow + lead`. Otherwise hands over the sample for cursor `at` and
     * reports whether its presentation time has reached `hideUntil`.
     */
    fun feed(index: SampleIndex, at: Slot, hideUntil: Ticks, timebaseNow: Ticks,
             lead: TickSpan = feedLead): FeedStep? {
        val meta = index.meta(at) ?: return null
        if (meta.pts > timebaseNow + lead) return null
        return FeedStep(at, meta.pts >= hideUntil)
    }
}
