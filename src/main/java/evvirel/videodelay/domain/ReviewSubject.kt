package evvirel.videodelay.domain

/** A clip url and a position in it in seconds, with where the clip came from. */
data class ReviewSubject(
    val url: String,
    val seconds: Double,
    val source: ReviewSource = ReviewSource.unsaved,
)
