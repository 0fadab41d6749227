package evvirel.videodelay.domain

/**
 * State of the shot recognizer between samples.  [ShotDetector.advance]
 * maps `(ShotState, PoseSample, TakeState, PoseModelProfile)` to
 * `(ShotState, ShotCommand?)` per sample, without mutable state.
 */
data class ShotState(
    val phase: Phase = Phase.idle(raisedSince = null),
    /** The previous sample's instant, used to detect clock jumps. */
    val lastAt: Ticks? = null,
) {
    sealed interface Phase {
        data class idle(val raisedSince: Ticks?) : Phase

        /**
         * `downSince` carries the pending lower and `lostSince` the start
         * of the archer's absence.  A readable sample that does not end
         * the take clears both.
         */
        data class recording(
            val openedAt: Ticks,
            val drawn: Boolean,
            val downSince: Ticks?,
            val lostSince: Ticks?,
        ) : Phase

        data class cooling(val until: Ticks, val rested: Boolean) : Phase
    }
}
