package evvirel.videodelay.domain

/**
 * Pure decisions for recording-window creation.
 */
object RecordWindow {
    /**
     * A frame may be appended only if its PTS is at or after `sessionStart` and
     * strictly greater than anything already appended. Without a session start
     * nothing is accepted.
     */
    fun accepts(pts: Ticks, sessionStart: Ticks?, lastAppended: Ticks?): Boolean {
        val base = sessionStart ?: return false
        if (pts < base) return false
        val last = lastAppended ?: return true
        return pts > last
    }

    /**
     * The clip opens at the sync slot for the earlier of `from` and `now`,
     * clamped to the oldest buffered sample when the buffer is shorter than
     * requested. A format-epoch change between that slot and the current slot
     * is never bridged: the first sync of the current epoch takes over under
     * truncation. A range without a usable sync is refused. null == refuse.
     */
    fun start(
        index: SampleIndex,
        from: Ticks,
        now: Ticks,
    ): ClipStartPlan? {
        val current = index.slot(now) ?: return null
        val nowMeta = index.meta(current) ?: return null
        val oldestSlot = index.oldest ?: return null
        val oldestMeta = index.meta(oldestSlot) ?: return null
        var truncation: TruncationReason? = null
        val target =
            if (minOf(from, now) < oldestMeta.pts) {
                truncation = TruncationReason.bufferShorterThanRequested
                oldestMeta.pts
            } else {
                minOf(from, now)
            }
        // Without a sync slot for the target, take the first sync at or after the
        // oldest buffered slot — same TruncationReason as the clamp above.
        val syncAtOrBefore =
            index.syncSlot(target)
                ?: run {
                    truncation = truncation ?: TruncationReason.bufferShorterThanRequested
                    sync(index, oldestSlot, current, epoch = null) ?: return null
                }
        val slot =
            if (index.meta(syncAtOrBefore)?.formatEpoch == nowMeta.formatEpoch) {
                syncAtOrBefore
            } else {
                truncation = TruncationReason.formatChangedMidWindow
                sync(index, syncAtOrBefore, current, nowMeta.formatEpoch) ?: return null
            }
        return ClipStartPlan(slot, nowMeta.formatEpoch, truncation)
    }

    private fun sync(index: SampleIndex, from: Slot, notAfter: Slot, epoch: UInt?): Slot? {
        var i = from.value
        while (i <= notAfter.value) {
            val candidate = Slot(i)
            val meta = index.meta(candidate)
            if (meta != null && meta.isSync && (epoch == null || meta.formatEpoch == epoch)) return candidate
            i += 1
        }
        return null
    }
}
