package evvirel.videodelay

import evvirel.videodelay.domain.ClipGuidesPort
import evvirel.videodelay.domain.ClipKey
import evvirel.videodelay.domain.GuideSet
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * Each clip's own guides, one JSON file per [ClipKey] in `guides/` of the data folder [home].
 */
class FileClipGuides(home: File) : ClipGuidesPort {
    private val folder = File(home, "guides")

    override fun save(guides: GuideSet, key: ClipKey) {
        folder.mkdirs()
        File(folder, key.fileName).writeText(guides.toJson().toString())
    }

    /** The guides kept for [key]; null when none are, or the file is damaged. */
    override fun guides(key: ClipKey): GuideSet? {
        return File(folder, key.fileName).readJson()?.let { GuideSet.fromJson(it) }
    }
}

/** The JSON held in this file; null when there is none, or it is damaged. */
internal fun File.readJson(): JsonElement? = try {
    Json.parseToJsonElement(readText())
} catch (_: IOException) {
    null
} catch (_: SerializationException) {
    null
}

/** The file a clip's record is kept in: `take-<uuid>.json` or `asset-<encoded id>.json`. */
internal val ClipKey.fileName: String
    get() = when (this) {
        is ClipKey.take -> "take-${take.raw}.json"
        is ClipKey.asset -> "asset-${URLEncoder.encode(asset, Charsets.UTF_8)}.json"
    }
