// Stands in for the audio decoder (SoundEnvelopePort): it reads the loudness a clip file holds.
package evvirel.videodelay.stubs

import evvirel.videodelay.domain.SoundEnvelope
import evvirel.videodelay.domain.SoundEnvelopePort
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/** The loudness envelope of a clip file; null when the file cannot be read or has no sound. */
class ClipAudioDecoder : SoundEnvelopePort {
    override suspend fun envelope(movie: String): SoundEnvelope? {
        val json = runCatching { Json.parseToJsonElement(File(movie).readText()).jsonObject }.getOrNull()
        val scene = json?.takeIf { "loudness" in it }?.let { Scene.parse(it) }
        println("[audio] envelope of $movie: ${scene?.let { "${it.sound.size} samples at ${it.rate}/s" } ?: "no sound"}")
        return scene?.let { SoundEnvelope(it.rate, it.sound) }
    }
}
