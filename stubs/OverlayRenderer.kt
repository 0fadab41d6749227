// Stands in for the overlay renderer (ClipDecoratorPort): instead of painting pixels it writes a
// copy of the clip file that also records what it would paint.
package evvirel.videodelay.stubs

import evvirel.videodelay.domain.ClipDecoratorPort
import evvirel.videodelay.domain.ClipOverlays
import evvirel.videodelay.domain.ClipRef
import evvirel.videodelay.domain.Palette
import evvirel.videodelay.domain.Ticks
import java.io.File
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Writes the decorated copy into [scratch]: the clip file with an `overlays` entry holding the grid,
 * the guides, the palette and each skeleton drawn (its time in the clip and segment count).
 */
class OverlayRenderer(private val scratch: File) : ClipDecoratorPort {
    override suspend fun decorate(clip: ClipRef, overlays: ClipOverlays, consumingSource: Boolean): ClipRef {
        val source = File(clip.url)
        val json = Json.parseToJsonElement(source.readText()).jsonObject
        // Live poses are on the capture clock: the clip's opening tick is its zero.
        val zero = clip.openedAt ?: Ticks.zero
        val painted = buildJsonObject {
            put("grid", overlays.grid.toJson())
            put("guides", overlays.guides.toJson())
            put("palette", if (overlays.palette == Palette.dark) "dark" else "light")
            put("skeletons", buildJsonArray {
                for (sample in overlays.poses) {
                    val t = (sample.at - zero).seconds
                    val pose = sample.pose ?: continue
                    if (t >= 0 && t <= clip.seconds) add(buildJsonObject { put("t", t); put("segments", pose.drawableSegments.size) })
                }
            })
        }
        scratch.mkdirs()
        val out = File(scratch, "decorated-${UUID.randomUUID()}.json")
        out.writeText(JsonObject(json + ("overlays" to painted)).toString())
        if (consumingSource) source.delete()
        println("[overlays] decorated ${clip.url} -> ${out.path}: grid ${overlays.grid.isOn}, " +
            "${overlays.guides.guides.size} guides, ${painted.getValue("skeletons").jsonArray.size} skeletons" +
            if (consumingSource) ", source consumed" else "")
        return clip.copy(url = out.path)
    }
}
