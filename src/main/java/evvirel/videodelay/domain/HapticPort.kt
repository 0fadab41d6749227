/*
 * Declares a single operation that plays a given Haptic; implementations choose how.
 */
package evvirel.videodelay.domain

interface HapticPort {
    fun play(haptic: Haptic)
}
