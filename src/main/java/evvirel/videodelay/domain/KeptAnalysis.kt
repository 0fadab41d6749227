package evvirel.videodelay.domain

/** What one analysis pass over one kept video leaves behind: the video's length, its aspect,
 *  the measured pose track, whether listening was possible, and the sound envelope. */
@ConsistentCopyVisibility
data class KeptAnalysis private constructor(
    val seconds: Double,
    val aspect: FrameAspect,
    val track: List<PoseSample>,
    val listened: Boolean,
    val sound: SoundEnvelope?,
) {
    /** Whether this record belongs to a clip of the given length: within a tenth of a second
     *  counts as the same clip. */
    fun fits(seconds: Double): Boolean = Math.abs(this.seconds - seconds) < 0.1

    /**
     * With the constructor private, every record goes through invoke, so one that did not listen
     * always has a null sound; copy stays private too, keeping that rule.
     */
    companion object {
        // The sound envelope is only kept when the pass listened.
        operator fun invoke(
            seconds: Double,
            aspect: FrameAspect,
            track: List<PoseSample>,
            listened: Boolean,
            sound: SoundEnvelope?,
        ): KeptAnalysis = KeptAnalysis(seconds, aspect, track, listened, if (listened) sound else null)
    }
}
