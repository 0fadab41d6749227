/*
 * Models a colored guide line as a segment between two normalized points, identified by a Uuid.
 * snappedToAxes straightens a nearly horizontal or nearly vertical segment by moving only endpoint
 * b, so a stays fixed. toJson and fromJson round-trip the four fields. Unlike the constructor,
 * fromJson requires an id.
 */
package evvirel.videodelay.domain

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.uuid.Uuid
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Un guide : segment défini en points normalisés, avec une couleur. */
data class Guide(
    val id: Uuid = Uuid.random(),
    val a: NormalizedPoint,
    val b: NormalizedPoint,
    val colorIndex: Long = 0,
) {
    /**
     * Accroche le segment à l'horizontale ou à la verticale s'il est proche (3°).
     */
    fun snappedToAxes(): Guide {
        val dx = b.x - a.x
        val dy = b.y - a.y
        // A zero-length segment has no direction, so it is returned unchanged.
        if (dx == 0.0 && dy == 0.0) return this
        // Taking abs folds the angle into 0–180, so upward and downward segments are treated
        // alike. For example, dx=1 and dy=±0.04 give about 2.29°, which snaps to horizontal.
        val degrees = abs(atan2(dy, dx) * 180.0 / PI)
        return when {
            // An angle near 0 or near 180 is horizontal in either direction. b takes a's y.
            degrees <= snapDegrees || degrees >= 180.0 - snapDegrees ->
                copy(b = NormalizedPoint(b.x, a.y)) // horizontal
            // Both upward and downward vertical segments fold to about 90°. b takes a's x.
            abs(degrees - 90.0) <= snapDegrees ->
                copy(b = NormalizedPoint(a.x, b.y)) // vertical
            else -> this
        }
    }

    fun toJson(): JsonObject = buildJsonObject {
        put("id", id.toString().uppercase())
        put("a", a.toJson())
        put("b", b.toJson())
        put("colorIndex", colorIndex)
    }

    companion object {
        const val snapDegrees = 3.0

        /**
         * Returns null if any of id, a, b or colorIndex is absent or cannot be decoded.
         */
        fun fromJson(json: JsonElement): Guide? {
            val obj = json as? JsonObject ?: return null
            return Guide(
                id = OverlayJson.uuid(obj["id"]) ?: return null,
                a = NormalizedPoint.fromJson(obj["a"] ?: return null) ?: return null,
                b = NormalizedPoint.fromJson(obj["b"] ?: return null) ?: return null,
                colorIndex = OverlayJson.long(obj["colorIndex"]) ?: return null,
            )
        }
    }
}
