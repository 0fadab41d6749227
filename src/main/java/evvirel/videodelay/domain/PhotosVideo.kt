/*
 * Immutable value holding an optional item string and a filmedAt double, both defaulting to null.
 */
package evvirel.videodelay.domain

data class PhotosVideo(
    val item: String? = null,
    val filmedAt: Double? = null,
)
