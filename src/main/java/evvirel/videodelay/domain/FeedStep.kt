package evvirel.videodelay.domain

/**
 * One step of a feed: a [slot] and a [display] flag.
 */
data class FeedStep(
    val slot: Slot,
    val display: Boolean
)
