package evvirel.videodelay.domain

/**
 * The bursts found in a cut: the [envelope] they were read from, the [noise]
 * level heard in it and the burst [peaks].
 */
data class SoundBursts(
    val envelope: SoundEnvelope,
    val noise: Double,
    /** Sample indices into [envelope], one per burst. */
    val peaks: List<Int>,
)
