package evvirel.videodelay.domain

/**
 * The device-side accumulation and sending of samples.
 *
 * Three operations: enqueue a sample, take what is queued, and empty the
 * queue.
 */
interface ModelSamplePort {
    /** Put [sample] in the queue, given the keys in [sent]. */
    suspend fun enqueue(sample: ModelSample, sent: Set<String>): Boolean

    /** The queued entries, for the sender to take. */
    suspend fun drain(): List<String>

    /** Delete the queue. */
    suspend fun purge()
}
