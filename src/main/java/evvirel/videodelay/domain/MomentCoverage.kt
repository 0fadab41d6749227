package evvirel.videodelay.domain

/**
 * What a session's labels still lack, and why.
 *
 * The answer is a pure function of the confirmed moments.
 */
object MomentCoverage {
    /**
     * The reason the [moments] leave this session short, or null when every
     * shot has its full gesture and exactly one impact.
     *
     * - [ModelSampleReason.missingImpact]: the gesture is complete, but the
     *   number of impacts differs from the number of shots.
     * - [ModelSampleReason.partial]: the gesture is incomplete or its marks
     *   do not line up.
     * - [ModelSampleReason.nothingFound]: no confirmed moments at all.
     */
    fun reason(moments: List<KeyMoment>): ModelSampleReason? {
        val settled = moments.filter { it.isConfirmed }
        if (settled.isEmpty()) return ModelSampleReason.nothingFound

        val counts = HashMap<KeyMomentKind, Int>()
        for (moment in settled) counts[moment.kind] = (counts[moment.kind] ?: 0) + 1
        val impacts = counts.getOrDefault(KeyMomentKind.impact, 0)
        val gesture = listOf(KeyMomentKind.setup, KeyMomentKind.anchor, KeyMomentKind.release)

        // A shot is counted by its release; the gesture is complete when
        // setup, anchor and release each occur once per shot.
        val shots = counts.getOrDefault(KeyMomentKind.release, 0)
        return if (shots > 0 && gesture.all { counts.getOrDefault(it, 0) == shots }) {
            if (impacts == shots) null else ModelSampleReason.missingImpact
        } else {
            ModelSampleReason.partial
        }
    }
}
