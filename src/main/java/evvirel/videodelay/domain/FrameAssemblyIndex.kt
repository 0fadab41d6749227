package evvirel.videodelay.domain

/**
 * Per-frame reassembly accounting: duplicate rejection and completion, with bounded eviction.
 *
 * Open frames live in a small fixed set of slots backed by primitive arrays, indexed by the
 * extended sequence masked to [MediaFramingLimits.framesInFlight]. A frame is complete when every
 * declared fragment has arrived once and the received byte count equals the declared frame size.
 *
 * Admitting a newer frame onto a slot still held by an older open frame displaces the older one;
 * the displaced frame is reported through [takeLosses], never as a protocol fault.
 */
class FrameAssemblyIndex(
    val limits: MediaFramingLimits = MediaFramingLimits.standard,
) {
    private val slotCount = limits.framesInFlight.toInt()

    private val slotSequence = LongArray(slotCount)
    private val slotSensorMicroseconds = LongArray(slotCount)
    private val slotFrameByteCount = LongArray(slotCount)
    private val slotFragmentCount = LongArray(slotCount)
    private val slotReceivedFragmentCount = LongArray(slotCount)
    private val slotReceivedByteCount = LongArray(slotCount)
    private val slotKeyframe = BooleanArray(slotCount)
    private val slotCarriesParameterSets = BooleanArray(slotCount)
    private val slotOpen = BooleanArray(slotCount)
    private val slotAbandoned = BooleanArray(slotCount)

    // Received-fragment membership: one bit per fragment, `wordsPerSlot` words per slot.
    private val wordsPerSlot = ((limits.maxFragments + 63) / 64).toInt()
    private val slotFragmentBits = LongArray(slotCount * wordsPerSlot)

    private var highestKnownSequence: ULong = 0uL
    private var hasDelivered = false
    private var lastDeliveredSequence: ULong = 0uL

    private var pendingLostFrames = 0L
    private var pendingLostFragments = 0L

    /** How many frames are currently open for reassembly. */
    val framesInFlight: Int get() = slotOpen.count { it }

    /** The sequence of the most recently completed frame, or null if none has completed yet. */
    val newestDeliveredSequence: ULong? get() = if (hasDelivered) lastDeliveredSequence else null

    /** Returns and clears the losses accumulated since the last call. */
    fun takeLosses(): Losses = Losses(
        frames = pendingLostFrames,
        fragments = pendingLostFragments,
    ).also {
        pendingLostFrames = 0
        pendingLostFragments = 0
    }

    /** Clears every open frame and the delivery watermark. Accumulated evictions are discarded. */
    fun reset() {
        for (index in 0 until slotCount) {
            clearSlot(index)
        }
        slotFragmentBits.fill(0)
        hasDelivered = false
        lastDeliveredSequence = 0uL
        pendingLostFrames = 0
        pendingLostFragments = 0
    }

    /**
     * Records one fragment of a frame and reports whether it was rejected, a duplicate, accepted,
     * or completed its frame.
     */
    fun place(
        header: MediaDatagramHeader,
        fragmentByteCount: Long,
    ): FragmentPlacement {
        val sequence = MediaFraming.extend(header.sequence, highestKnownSequence)
        val slot = (sequence and (limits.framesInFlight - 1).toULong()).toInt()

        // Not newer than the last delivered frame: it belongs to a frame that has gone.
        if (hasDelivered && sequence <= lastDeliveredSequence) {
            return reject(stale, slot)
        }

        if (header.fragmentCount < 1 || header.fragmentCount > limits.maxFragments) {
            return reject(tooManyFragments, slot)
        }
        if (
            fragmentByteCount <= 0 ||
            header.fragmentIndex < 0 ||
            header.fragmentIndex >= header.fragmentCount ||
            header.fragmentOffset < 0 ||
            header.fragmentOffset > header.frameByteCount ||
            fragmentByteCount > header.frameByteCount - header.fragmentOffset
        ) {
            return reject(fragmentOutOfRange, slot)
        }

        // A frame abandoned for contradicting itself stays rejected under the same sequence.
        if (slotAbandoned[slot] && slotSequence[slot] == sequence.toLong()) {
            return reject(contradictsFrame, slot)
        }

        val opened: Long?
        if (slotOpen[slot] && slotSequence[slot] == sequence.toLong()) {
            // Every fragment repeats its frame's metadata; the first is kept and any mismatch
            // abandons the frame.
            if (
                slotFrameByteCount[slot] != header.frameByteCount ||
                slotFragmentCount[slot] != header.fragmentCount ||
                slotSensorMicroseconds[slot].toULong() != header.sensorMicroseconds ||
                slotKeyframe[slot] != header.isKeyframe ||
                slotCarriesParameterSets[slot] != header.carriesParameterSets
            ) {
                abandon(slot)
                return reject(contradictsFrame, slot)
            }
            opened = null
        } else {
            if (slotOpen[slot]) {
                // Another frame holds the slot: a newer one makes this fragment stale, an older one
                // is displaced and counted as lost.
                if (slotSequence[slot].toULong() >= sequence) {
                    return reject(stale, slot)
                }
                pendingLostFrames += 1
                pendingLostFragments += maxOf(0L, slotFragmentCount[slot] - slotReceivedFragmentCount[slot])
            }
            openSlot(slot, header, sequence)
            opened = header.frameByteCount
        }

        if (sequence > highestKnownSequence) {
            highestKnownSequence = sequence
        }

        val word = slot * wordsPerSlot + (header.fragmentIndex / 64).toInt()
        val bit = 1L shl (header.fragmentIndex % 64).toInt()
        if (slotFragmentBits[word] and bit != 0L) {
            return FragmentPlacement(duplicate, slot, opened, 0L, 0L)
        }

        slotFragmentBits[word] = slotFragmentBits[word] or bit
        slotReceivedFragmentCount[slot] += 1
        slotReceivedByteCount[slot] += fragmentByteCount

        val completed = if (
            slotReceivedFragmentCount[slot] == slotFragmentCount[slot] &&
            slotReceivedByteCount[slot] == slotFrameByteCount[slot]
        ) {
            slotOpen[slot] = false
            hasDelivered = true
            lastDeliveredSequence = sequence
            AssembledFrame(
                sequence = header.sequence,
                extendedSequence = sequence,
                sensorMicroseconds = slotSensorMicroseconds[slot].toULong(),
                byteCount = slotFrameByteCount[slot],
                isKeyframe = slotKeyframe[slot],
                carriesParameterSets = slotCarriesParameterSets[slot],
                fragmentCount = slotFragmentCount[slot],
            )
        } else {
            null
        }
        val outcome = if (completed != null) {
            FragmentPlacement.Outcome.completed(completed)
        } else {
            FragmentPlacement.Outcome.accepted
        }
        return FragmentPlacement(outcome, slot, opened, header.fragmentOffset, fragmentByteCount)
    }

    private fun reject(outcome: FragmentPlacement.Outcome.rejected, slot: Int): FragmentPlacement =
        FragmentPlacement(outcome, slot, null, 0L, 0L)

    private fun abandon(slot: Int) {
        if (!slotOpen[slot]) return
        slotOpen[slot] = false
        slotAbandoned[slot] = true
        pendingLostFrames += 1
        pendingLostFragments += maxOf(0L, slotFragmentCount[slot] - slotReceivedFragmentCount[slot])
        clearSlotBits(slot)
    }

    private fun openSlot(slot: Int, header: MediaDatagramHeader, sequence: ULong) {
        clearSlotBits(slot)
        slotSequence[slot] = sequence.toLong()
        slotSensorMicroseconds[slot] = header.sensorMicroseconds.toLong()
        slotFrameByteCount[slot] = header.frameByteCount
        slotFragmentCount[slot] = header.fragmentCount
        slotReceivedFragmentCount[slot] = 0L
        slotReceivedByteCount[slot] = 0L
        slotKeyframe[slot] = header.isKeyframe
        slotCarriesParameterSets[slot] = header.carriesParameterSets
        slotOpen[slot] = true
        slotAbandoned[slot] = false
    }

    private fun clearSlot(slot: Int) {
        slotSequence[slot] = 0L
        slotSensorMicroseconds[slot] = 0L
        slotFrameByteCount[slot] = 0L
        slotFragmentCount[slot] = 0L
        slotReceivedFragmentCount[slot] = 0L
        slotReceivedByteCount[slot] = 0L
        slotKeyframe[slot] = false
        slotCarriesParameterSets[slot] = false
        slotOpen[slot] = false
        slotAbandoned[slot] = false
    }

    private fun clearSlotBits(slot: Int) {
        val base = slot * wordsPerSlot
        for (offset in 0 until wordsPerSlot) {
            slotFragmentBits[base + offset] = 0
        }
    }

    // Shared rejection outcomes.
    private companion object {
        val stale = FragmentPlacement.Outcome.rejected(FragmentRejection.stale)
        val duplicate = FragmentPlacement.Outcome.rejected(FragmentRejection.duplicate)
        val contradictsFrame = FragmentPlacement.Outcome.rejected(FragmentRejection.contradictsFrame)
        val tooManyFragments = FragmentPlacement.Outcome.rejected(
            FragmentRejection.malformed(MediaFramingFault.tooManyFragments),
        )
        val fragmentOutOfRange = FragmentPlacement.Outcome.rejected(
            FragmentRejection.malformed(MediaFramingFault.fragmentOutOfRange),
        )
    }

    /** Frames and fragments which left the book unfinished since the last [takeLosses]. */
    data class Losses(val frames: Long, val fragments: Long)
}
