/*
 * Converts a NormalizedPoint to and from a JSON object with "x" and "y" fields. Decoding reads
 * both through OverlayJson.double, so a missing, quoted or non-finite coordinate gives null.
 */
package evvirel.videodelay.domain

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

fun NormalizedPoint.toJson(): JsonObject = buildJsonObject {
    put("x", x)
    put("y", y)
}

/** Strict protocol decoding. Missing/non-numeric/non-finite
 *  coordinates make the remote marking invalid. */
fun NormalizedPoint.Companion.fromJson(json: JsonElement): NormalizedPoint? {
    // An array or primitive is rejected before any field lookup.
    val value = json as? JsonObject ?: return null
    val x = OverlayJson.double(value["x"]) ?: return null
    val y = OverlayJson.double(value["y"]) ?: return null
    return NormalizedPoint(x, y)
}
