/*
 * Models the recording lifecycle as a closed set of states, from idle through running and
 * finishing to saved, reviewing or failed. Derived flags and the nullable source let callers test
 * a state without matching every case.
 */
package evvirel.videodelay.domain

sealed interface RecordingState {
    data object idle : RecordingState
    data class running(override val source: RecordSource) : RecordingState
    data class finishing(override val source: RecordSource) : RecordingState
    data class saved(
        val seconds: Double,
        val truncated: TruncationReason?,
        override val source: RecordSource,
    ) : RecordingState

    data class reviewing(
        val subject: ReviewSubject,
        val review: ReviewState,
    ) : RecordingState

    data class failed(val failure: ClipFailure) : RecordingState

    val isRunning: Boolean get() = this is running
    val isFinishing: Boolean get() = this is finishing

    /**
     * True only when nothing is recording, finishing or under review; the exhaustive when makes
     * any new state pick a side.
     */
    val isIdleForResults: Boolean
        get() = when (this) {
            is idle, is saved, is failed -> true
            is running, is finishing, is reviewing -> false
        }

    val isReviewing: Boolean get() = this is reviewing

    /** Only states that carry a source override this. */
    val source: RecordSource?
        get() = null
}
