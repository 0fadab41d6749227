package evvirel.videodelay.domain

/**
 * The loudness over time of a movie, sample by sample, or null when there is none.
 */
interface SoundEnvelopePort {
    suspend fun envelope(movie: String): SoundEnvelope?
}
