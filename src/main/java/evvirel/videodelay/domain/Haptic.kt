/*
 * Lists the kinds of haptic feedback: tick, success and warning.
 */
package evvirel.videodelay.domain

enum class Haptic {
    tick,
    success,
    warning;

    companion object {
        @Suppress("unused")
        val allCases: List<Haptic> = entries
    }
}
