package evvirel.videodelay.application

import evvirel.videodelay.domain.ArrowSound
import evvirel.videodelay.domain.SoundBursts
import evvirel.videodelay.domain.SoundEnvelope
import evvirel.videodelay.domain.SoundEnvelopePort
import kotlinx.coroutines.CoroutineScope

/** What a clip was heard as: its sound envelope and the arrow bursts found in it.
 *  Null when the clip has no readable sound. */
internal class ClipHearing(
    private val port: SoundEnvelopePort,
    private val url: String,
) : suspend (CoroutineScope) -> Pair<SoundEnvelope, SoundBursts>? {
    override suspend fun invoke(scope: CoroutineScope): Pair<SoundEnvelope, SoundBursts>? =
        port.envelope(url)?.let { it to ArrowSound.bursts(it) }
}
