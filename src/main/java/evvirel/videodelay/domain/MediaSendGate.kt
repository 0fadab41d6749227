package evvirel.videodelay.domain

/**
 * Decides whether one frame may be sent on, and tracks the frames already
 * sent but not yet processed.
 *
 * The gate never asks the consumer anything. It estimates congestion from
 * its own timestamps instead: once the oldest pending frame has waited
 * longer than [congestedAfter], or the ring of send times is full, frames
 * are skipped until a keyframe arrives while the queue age is below
 * [drainedBelow].
 *
 * NOT internally synchronised.
 */
class MediaSendGate(capacity: Long = 256L) {
    private val sentAt = LongArray(maxOf(1L, capacity).toInt())
    private var oldest = 0
    private var pending = 0
    var skipped: ULong = 0uL
        private set

    /** Frames sent since the last `restart()` and not yet processed. */
    val framesInFlight: Long get() = pending.toLong()

    /** Waiting for a keyframe that can resynchronise. */
    var isWaitingForKeyframe: Boolean = true
        private set

    /** How long the oldest submitted frame has been waiting. */
    fun queueAge(at: Ticks): TickSpan {
        return if (pending == 0) TickSpan.zero else at - Ticks(sentAt[oldest])
    }

    /** Forget queued frames and require a fresh keyframe (after a flush). */
    fun restart() {
        oldest = 0
        pending = 0
        isWaitingForKeyframe = true
    }

    /**
     * Whether a frame arriving at [at] should be sent. Returning `false`
     * counts it as skipped.
     */
    fun admit(isKeyframe: Boolean, at: Ticks): Boolean {
        val age = queueAge(at)
        val full = pending == sentAt.size
        if (isWaitingForKeyframe) {
            if (isKeyframe && age < drainedBelow && !full) {
                isWaitingForKeyframe = false
                return true
            }
            skipped++
            return false
        }
        if (age <= congestedAfter && !full) return true

        // The queue is congested or full: stop sending and converge on the
        // next keyframe instead of sending ever staler frames.
        isWaitingForKeyframe = true
        skipped++
        return false
    }

    /** Require a keyframe before the next frame is admitted. */
    fun interrupt() {
        isWaitingForKeyframe = true
    }

    fun noteSent(at: Ticks) {
        if (pending >= sentAt.size) return
        sentAt[(oldest + pending) % sentAt.size] = at.nanoseconds
        pending++
    }

    fun noteProcessed() {
        if (pending <= 0) return
        oldest = (oldest + 1) % sentAt.size
        pending--
    }

    companion object {
        val congestedAfter = TickSpan.seconds(0.5)
        val drainedBelow = TickSpan.seconds(0.25)
    }
}
