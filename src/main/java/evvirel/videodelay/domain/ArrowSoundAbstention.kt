package evvirel.videodelay.domain

/**
 * Why no arrow speed was read from the sounds. Any abstention is a non-result.
 */
sealed interface ArrowSoundAbstention {
    data object noPair : ArrowSoundAbstention

    data object ambiguous : ArrowSoundAbstention

    /** Carries the median that made the sounds disagree. */
    data class incoherent(val median: Double) : ArrowSoundAbstention

    /** The sound timing does not translate into a believable speed. */
    data class implausible(val kmh: Double) : ArrowSoundAbstention

    data object negativeFlight : ArrowSoundAbstention
}
