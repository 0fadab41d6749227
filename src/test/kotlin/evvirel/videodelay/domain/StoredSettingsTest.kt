/*
 * Checks that StoredSettings survives an encode and decode with every field set, and that queue
 * times are written on a 2001 epoch. Decode repairs a damaged field by falling back to that
 * field's default while the other fields are kept. An empty object gives the defaults, and a JSON
 * array gives null.
 */
package evvirel.videodelay.domain

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.uuid.Uuid
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** What the next launch remembers: the settings written and read back, a damaged field taking its default. */
class StoredSettingsTest {
    @Test
    fun settingsRoundTripAndADamagedFieldTakesItsDefault() {
        val settings = StoredSettings(
            delaySeconds = 12.5, quality = VideoQuality.p1080, frameRate = FrameRate.fps60,
            grid = GridSpec(true, GridSpec.Density.sixths, 0.3),
            guides = GuideSet(listOf(Guide(a = NormalizedPoint(0.1, 0.2), b = NormalizedPoint(0.9, 0.25), colorIndex = 2))),
            sports = listOf(Sport.archery, Sport.golf), deviceID = Uuid.random(),
            arrowSpeed = null, modelConsent = ModelConsent.accepted, modelClipsSent = 3,
            modelSentClipIDs = listOf("clip-1"), modelQueuedTimes = listOf(1_700_000_000.5),
        )
        val encoded = settings.encode()
        // Queue times are written as seconds since 2001.
        assertEquals(JsonArray(listOf(JsonPrimitive(721_692_800.5))), encoded["modelQueuedTimes"])
        // The random device id must survive the string round trip too.
        assertEquals(settings, StoredSettings.decode(settings.encodeToString()))

        // Each entry breaks one field: quality as a bare number, an unknown sport, a numeric grid
        // density, a fractional count, a malformed id, and a flag written as a string.
        val damaged = JsonObject(
            encoded + mapOf(
                "quality" to JsonPrimitive("1080"),
                "sports" to JsonArray(listOf(JsonPrimitive("archery"), JsonPrimitive("curling"))),
                "grid" to buildJsonObject { put("isOn", true); put("density", 7); put("opacity", 0.3) },
                "modelClipsSent" to JsonPrimitive(2.5),
                "deviceID" to JsonPrimitive("not-a-uuid"),
                "skeletonOn" to JsonPrimitive("true"),
            ),
        )
        // One unknown sport empties the whole list, and a bad density resets the whole grid, its
        // valid opacity included. The guides and queue times survive.
        assertEquals(
            settings.copy(quality = VideoQuality.p720, sports = emptyList(), grid = GridSpec(), modelClipsSent = 0, deviceID = null),
            StoredSettings.decode(damaged),
        )
        assertEquals(StoredSettings.default, StoredSettings.decode("{}"))
        // Valid JSON that is not an object gives null rather than the defaults.
        assertNull(StoredSettings.decode("[1]"))
    }
}
