package evvirel.videodelay.domain

/**
 * The outcome of reading the arrow's flight off the two sounds.
 */
sealed interface ArrowSoundResult {
    data class measured(override val flight: ArrowFlight) : ArrowSoundResult
    data class abstained(val reason: ArrowSoundAbstention) : ArrowSoundResult {
        override val flight: ArrowFlight?
            get() = null
    }

    val flight: ArrowFlight?
}
