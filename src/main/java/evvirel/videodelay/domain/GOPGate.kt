package evvirel.videodelay.domain

/**
 * Admits compressed video onto a decoder only from a keyframe onward.
 *
 * A codec cannot decode an inter frame without its reference frame, so a single lost frame
 * corrupts every frame that references it, through to the next keyframe. The gate admits a
 * non-keyframe only when it carries the sequence directly after the last admitted frame; any other
 * sequence breaks the group of pictures and drops the anchor until the next keyframe.
 *
 * A non-keyframe with no anchor is discarded, not buffered.
 */
class GOPGate private constructor(
    private var expected: ULong,
    private var anchored: Boolean,
) {
    constructor() : this(0uL, false)

    /** The gate's decision for one frame. */
    enum class Verdict { decode, discardNoAnchor, discardBrokenGOP }

    /** Whether a keyframe has anchored the gate since the last reset or break. */
    val isAnchored: Boolean get() = anchored

    /** Discards its reference point, as if nothing had been received. */
    fun reset() {
        expected = 0uL
        anchored = false
    }

    /**
     * Decides whether one compressed frame may be admitted.
     *
     * @param sequence the sequence this frame arrived under.
     * @param isKeyframe whether the encoder declared this frame a random access point.
     * @return [Verdict.decode] or why the frame must be discarded.
     */
    fun admit(sequence: ULong, isKeyframe: Boolean): Verdict {
        if (isKeyframe) {
            // a keyframe anchors on nothing, so it is always safe to admit and it heals any gap
            expected = sequence + 1u
            anchored = true
            return Verdict.decode
        }
        if (!anchored) return Verdict.discardNoAnchor
        return if (sequence == expected) {
            expected = expected + 1u
            Verdict.decode
        } else {
            reset()
            Verdict.discardBrokenGOP
        }
    }

    fun copy(): GOPGate = GOPGate(expected, anchored)

    override fun equals(other: Any?): Boolean =
        other is GOPGate && other.anchored == anchored && other.expected == expected

    override fun hashCode(): Int = if (anchored) expected.hashCode() else -1

    override fun toString(): String = "GOPGate(expected=" + (if (anchored) expected.toString() else "null") + ")"
}
