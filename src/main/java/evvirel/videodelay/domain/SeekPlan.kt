/*
 * Either signals not ready, or gives a starting slot with two tick values.
 */
package evvirel.videodelay.domain

sealed interface SeekPlan {
    data object notReady : SeekPlan

    data class start(
        val from: Slot,
        val hideUntil: Ticks,
        val timebaseAt: Ticks,
    ) : SeekPlan
}
