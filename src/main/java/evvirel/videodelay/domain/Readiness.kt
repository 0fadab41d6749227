/*
 * Three exclusive states: filling with progress, ready with an achieved span, or stalled since a
 * tick.
 */
package evvirel.videodelay.domain

sealed interface Readiness {
    data class filling(val fraction: Double, val secondsRemaining: Double) : Readiness
    data class ready(val achieved: TickSpan) : Readiness
    data class stalled(val since: Ticks) : Readiness
}
