/*
 * Round-trips console settings through JSON: encodeToString writes camera ids as an array of
 * strings plus an optional code object holding numeric digits, and decode reads that shape back.
 * Decoding never throws; unparsable text or a non-object root gives default settings.
 */
package evvirel.videodelay.domain

import kotlin.uuid.Uuid
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The stored console settings: the selected camera ids and an optional pairing code,
 * encoded as a JSON object.
 */
data class StoredConsoleSettings(
    val cameras: Set<Uuid> = emptySet(),
    val code: PairingCode? = null,
) {
    fun encodeToString(): String = buildJsonObject {
        put("cameras", buildJsonArray { cameras.forEach { add(JsonPrimitive(LinkParsing.uuidString(it))) } })
        // The code key is left out entirely when code is null.
        code?.let { put("code", buildJsonObject { put("digits", it.digits.toInt()) }) }
    }.toString()

    companion object {
        fun decode(text: String): StoredConsoleSettings {
            val root = (try {
                Json.parseToJsonElement(text)
            } catch (e: Exception) {
                return StoredConsoleSettings()
            }) as? JsonObject
                ?: return StoredConsoleSettings()
            // Digits given as a JSON string, or not as an integer, leave code null.
            return StoredConsoleSettings(
                cameras = cameras(root["cameras"]),
                code = ((root["code"] as? JsonObject)?.get("digits") as? JsonPrimitive)
                    ?.takeUnless { it.isString }
                    ?.content
                    ?.toLongOrNull()
                    ?.let { PairingCode(it) },
            )
        }

        // A missing or non-array value gives no cameras.
        private fun cameras(value: JsonElement?): Set<Uuid> {
            val array = value as? JsonArray ?: return emptySet()
            return array.mapNotNull { item ->
                val primitive = item as? JsonPrimitive ?: return emptySet()
                if (!primitive.isString) return emptySet()
                LinkParsing.uuid(primitive.content) ?: return emptySet()
            }.toSet()
        }
    }
}
