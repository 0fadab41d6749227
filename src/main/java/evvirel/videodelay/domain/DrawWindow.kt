/*
 * Holds a span between two Ticks, plus a truncation flag.
 */
package evvirel.videodelay.domain

data class DrawWindow(
    val raisedAt: Ticks,
    val endedAt: Ticks,
    val isTruncated: Boolean,
)
