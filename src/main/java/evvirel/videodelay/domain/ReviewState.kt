package evvirel.videodelay.domain

/**
 * Progress of saving a review clip.
 */
sealed interface ReviewState {
    /** No review clip is in progress. */
    data object idle : ReviewState
    /** A clip is being saved. */
    data object saving : ReviewState
    /** The clip was saved. */
    data object saved : ReviewState
    /** Saving failed with [failure]. */
    data class failed(val failure: ClipFailure) : ReviewState
}
