package evvirel.videodelay.domain

/**
 * The bounded index of decodable samples. It owns no sample bytes: it records
 * each sample's byte count, where every sample starts and ends in time, and
 * which of them is a safe resume point.
 *
 * `append` mutates the index in place; a reader owns its own `copy()`.
 *
 * **A sample is a sequence number or it has died.** Entries are numbered by a
 * counter that never rewinds, so a `Slot` names one sample for the life of
 * the index: eviction moves the `oldest` bound and never renumbers a survivor.
 *
 * The entries never move either. Each column lives in its own array, allocated
 * once, sized to the budget's capacity, and never reallocated; a slot is
 * recycled in place when the oldest sample dies. Sequence numbers and byte
 * totals use `Long` arithmetic.
 */
class SampleIndex(
    val budget: RingBudget = RingBudget.standard,
) {
    // Column storage, sized to the budget's capacity and fixed for the life of
    // the index. The mask maps a sequence to its slot, which assumes a
    // power-of-two capacity.
    private val mask = budget.capacity - 1L
    private val size: Int = run {
        require(budget.capacity <= Int.MAX_VALUE.toLong() - 8) {
            "a ring of ${budget.capacity} slots cannot be allocated"
        }
        budget.capacity.toInt()
    }
    private val ptsStorage = LongArray(size)
    private val durationStorage = LongArray(size)
    private val byteStorage = LongArray(size)
    private val syncStorage = BooleanArray(size)
    private val epochStorage = IntArray(size)

    // Copies every column and the bounds, so `append` edits in place and only
    // readers copy.
    fun copy(): SampleIndex = SampleIndex(budget).also { target ->
        ptsStorage.copyInto(target.ptsStorage)
        durationStorage.copyInto(target.durationStorage)
        byteStorage.copyInto(target.byteStorage)
        syncStorage.copyInto(target.syncStorage)
        epochStorage.copyInto(target.epochStorage)
        target.oldestSequence = oldestSequence
        target.nextSequence = nextSequence
        target.totalBytes = totalBytes
    }

    // The sequence of the oldest held sample and the one the next append gets;
    // `count == nextSequence - oldestSequence`.
    private var oldestSequence = 0L
    private var nextSequence = 0L

    private fun storageIndex(sequence: Long): Int = (sequence and mask).toInt()

    // The entry count.
    val count: Int get() = (nextSequence - oldestSequence).toInt()
    val isEmpty: Boolean get() = nextSequence == oldestSequence
    val byteCount: Long get() = totalBytes
    private var totalBytes = 0L

    val oldest: Slot? get() = if (isEmpty) null else Slot(oldestSequence)

    val newest: Slot?
        get() = if (isEmpty) null else Slot(nextSequence - 1)

    val oldestPTS: Ticks? get() = if (isEmpty) null else Ticks(ptsStorage[storageIndex(oldestSequence)])

    val newestPTS: Ticks?
        get() = if (isEmpty) null else Ticks(ptsStorage[storageIndex(nextSequence - 1)])

    // The distance the index covers: `newestPTS − oldestPTS + its duration`,
    // the newest sample's own duration included.
    val span: TickSpan get() = TickSpan(spanNanoseconds())

    private fun spanNanoseconds(): Long {
        if (isEmpty) return 0L
        val last = storageIndex(nextSequence - 1)
        return ptsStorage[last] + durationStorage[last] - ptsStorage[storageIndex(oldestSequence)]
    }

    fun contains(slot: Slot): Boolean = slot.value in oldestSequence..<nextSequence

    fun meta(at: Slot): SampleMeta? {
        if (!contains(at)) return null
        val i = storageIndex(at.value)
        return SampleMeta(
            Ticks(ptsStorage[i]),
            TickSpan(durationStorage[i]),
            byteStorage[i], syncStorage[i],
            epochStorage[i].toUInt(),
        )
    }

    /** The very next sample, or null when it is not held. */
    fun slot(after: Slot): Slot? {
        val next = Slot(after.value + 1)
        return if (contains(next)) next else null
    }

    /**
     * The newest sample with `pts <= atOrBefore`, or null when the index is
     * empty or `atOrBefore` precedes the held window. The binary search
     * assumes pts is non-decreasing in sequence order.
     */
    fun slot(atOrBefore: Ticks): Slot? {
        val s = sequenceAtOrBefore(atOrBefore)
        return if (s < 0) null else Slot(s)
    }

    private fun sequenceAtOrBefore(pts: Ticks): Long {
        if (isEmpty) return -1
        if (ptsStorage[storageIndex(oldestSequence)] > pts.nanoseconds) return -1
        var lo = oldestSequence
        var hi = nextSequence - 1
        while (lo < hi) {
            val mid = lo + (hi - lo + 1) / 2
            if (ptsStorage[storageIndex(mid)] <= pts.nanoseconds) lo = mid else hi = mid - 1
        }
        return lo
    }

    /**
     * The newest keyframe at or before `atOrBefore`, or null when no held
     * keyframe qualifies.
     */
    fun syncSlot(atOrBefore: Ticks): Slot? {
        var s = sequenceAtOrBefore(atOrBefore)
        if (s < 0) return null
        while (s >= oldestSequence) {
            if (syncStorage[storageIndex(s)]) return Slot(s)
            s -= 1
        }
        return null
    }

    /**
     * Appends `meta` as the next sequence, then evicts whole GOPs until the
     * budget's byte and span bounds hold.
     */
    fun append(meta: SampleMeta): AppendResult {
        val evictionStart = oldestSequence
        // At capacity, make room: evict the oldest GOP, or a single sample
        // when there is no interior GOP boundary.
        if (count.toLong() == budget.capacity && !evictOldestGOP()) dropOldest()

        val s = nextSequence
        val i = storageIndex(s)
        ptsStorage[i] = meta.pts.nanoseconds
        durationStorage[i] = meta.duration.nanoseconds
        byteStorage[i] = meta.byteCount
        syncStorage[i] = meta.isSync
        // Two's complement reinterpretation: identical bits, the whole range
        // preserved — the Int layout round-trips every UInt epoch exactly.
        epochStorage[i] = meta.formatEpoch.toInt()
        nextSequence += 1
        totalBytes += meta.byteCount

        // Evict whole GOPs until the bounds hold.
        while ((totalBytes > budget.maxBytes || spanNanoseconds() > budget.maxSpan.nanoseconds) && evictOldestGOP()) {
            // evictOldestGOP removes samples; the loop re-tests the bounds.
        }

        return AppendResult(
            Slot(s),
            evictionStart,
            oldestSequence,
        )
    }

    /**
     * Drops every entry and returns the evicted sequence range. Numbering
     * continues from where it was.
     */
    fun removeAll(): LongRange {
        val evicted = oldestSequence..<nextSequence
        oldestSequence = nextSequence
        totalBytes = 0
        return evicted
    }

    /**
     * Evicts every sample before the next sync sample after `oldest`, so the
     * new oldest sample is always decodable without reaching into an older
     * group. Returns false when no interior GOP boundary exists: the index
     * then holds one GOP.
     */
    private fun evictOldestGOP(): Boolean {
        var s = oldestSequence + 1
        while (s < nextSequence) {
            if (syncStorage[storageIndex(s)]) {
                while (oldestSequence < s) dropOldest()
                return true
            }
            s += 1
        }
        return false
    }

    private fun dropOldest() {
        if (isEmpty) return
        totalBytes -= byteStorage[storageIndex(oldestSequence)]
        oldestSequence += 1
        if (isEmpty) totalBytes = 0
    }
}
