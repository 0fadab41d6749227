/*
 * No-op model sample store: enqueue always reports false, drain always returns an empty list, and
 * purge does nothing.
 */
package evvirel.videodelay.domain

/** A [ModelSamplePort] that stores nothing. */
class SilentModelSamples : ModelSamplePort {
    override suspend fun enqueue(sample: ModelSample, sent: Set<String>): Boolean = false

    override suspend fun drain(): List<String> = emptyList()

    override suspend fun purge() = Unit
}
