/*
 * Saves the app's settings as one flat JSON object and reads them back leniently. encode writes
 * each property under its own key. It writes deviceID and arrowSpeed only when they are set, and
 * it shifts queued times to a 2001 epoch. decode parses the text, requires an object, and fills
 * every property through decodeValue. That helper falls back to the matching value in default when
 * a key is absent, null or rejected by its reader. The read helpers return null instead of
 * throwing on the wrong JSON kind, so one bad field never discards the others.
 */
package evvirel.videodelay.domain

import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlin.uuid.Uuid
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * What is saved between launches, with its JSON encoding and a lenient decoder.
 */
data class StoredSettings(
    val delaySeconds: Double = SessionState.defaultDelay.seconds,
    val quality: VideoQuality = VideoQuality.p720,
    val frameRate: FrameRate = FrameRate.fps30,
    val recordQuality: VideoQuality = VideoQuality.p1080,
    val grid: GridSpec = GridSpec(),
    val guides: GuideSet = GuideSet(),
    val skeletonOn: Boolean = false,
    val questionnaireSettled: Boolean = false,
    val sports: List<Sport> = emptyList(),
    val gestureNumbers: Boolean = false,
    /** Device id; written upper-case, only when set. */
    val deviceID: Uuid? = null,
    /** Arrow speed setup; null when none is stored. */
    val arrowSpeed: ArrowSpeedSetup? = null,
    /** Whether the speed console's first-use explanation has been seen. */
    val consoleIntroSeen: Boolean = false,
    /** Whether the speed conditions have been seen. */
    val speedConditionsSeen: Boolean = false,
    val modelConsent: ModelConsent = ModelConsent.undecided,
    /** Clips sent to the model from this device. */
    val modelClipsSent: Long = 0,
    /** The saved clips this device has already sent. */
    val modelSentClipIDs: List<String> = emptyList(),
    /** Times of the queued clips in seconds since 1970; written to the file as seconds since 2001. */
    val modelQueuedTimes: List<Double> = emptyList(),
    /** Whether usage statistics may be sent. */
    val usageStats: Boolean = true,
    /** Number of queued error reports. */
    val errorReportsQueued: Long = 0,
) {
    /** The settings as a JSON object; numbers that hold doubles go through [swiftNumber]. */
    fun encode(): JsonObject =
        buildJsonObject {
            // swiftNumber writes a whole delay such as 2.0 as the integer 2, while 2.5 stays 2.5.
            // readDouble accepts either form when reading it back.
            put("delaySeconds", swiftNumber(delaySeconds))
            put("quality", quality.rawValue)
            put("frameRate", frameRate.rawValue)
            put("recordQuality", recordQuality.rawValue)
            put("grid", grid.toJson())
            put("guides", guides.toJson())
            put("skeletonOn", skeletonOn)
            put("questionnaireSettled", questionnaireSettled)
            // Sports are written as raw strings. On decode, one unknown raw value makes readList
            // fail, so the whole list falls back to empty.
            putJsonArray("sports") { sports.forEach { add(JsonPrimitive(it.rawValue)) } }
            put("gestureNumbers", gestureNumbers)
            // readUuid accepts either case because its pattern allows both and it lowercases
            // before parsing. The upper-case form therefore round-trips.
            deviceID?.let { put("deviceID", it.toString().uppercase(Locale.ROOT)) }
            // The key is omitted when there is no setup. decode then finds no key and uses its
            // explicit null fallback.
            arrowSpeed?.let { put("arrowSpeed", it.toJson()) }
            put("consoleIntroSeen", consoleIntroSeen)
            put("speedConditionsSeen", speedConditionsSeen)
            put("modelConsent", modelConsent.rawValue)
            put("modelClipsSent", modelClipsSent)
            putJsonArray("modelSentClipIDs") { modelSentClipIDs.forEach { add(JsonPrimitive(it)) } }
            putJsonArray("modelQueuedTimes") {
                // For example, 978_307_260.0 in memory is written as 60.0, which swiftNumber emits
                // as the integer 60. Decoding adds the offset back to give 978_307_260.0.
                modelQueuedTimes.forEach { add(swiftNumber(it - SECONDS_FROM_1970_TO_2001)) }
            }
            put("usageStats", usageStats)
            put("errorReportsQueued", errorReportsQueued)
        }

    /**
     * This produces compact JSON text that decode(String) accepts unchanged.
     */
    fun encodeToString(): String = encode().toString()

    companion object {
        // decode takes every fallback value from this instance, so changing a constructor default
        // also changes what unreadable fields decode to.
        val default = StoredSettings()

        /** Decodes stored settings. Text that isn't JSON, or JSON that isn't an object, gives null;
         *  a field that is missing, null or of the wrong kind takes its default. */
        fun decode(text: String): StoredSettings? {
            // Any parse failure is swallowed here, so malformed text yields null rather than an
            // exception.
            val element = try {
                Json.parseToJsonElement(text)
            } catch (_: Exception) {
                return null
            }
            return decode(element)
        }

        fun decode(element: JsonElement): StoredSettings? {
            // A top-level array or primitive gives null for the whole result, not an all-default
            // instance.
            val container = element as? JsonObject ?: return null
            val d = default
            // deviceID and arrowSpeed fall back to a literal null, not to default. Any exception
            // from ArrowSpeedSetup.fromJson is caught and treated as unreadable.
            return StoredSettings(
                delaySeconds = container.decodeValue("delaySeconds", d.delaySeconds, ::readDouble),
                quality = container.decodeValue("quality", d.quality) { e -> readLong(e)?.let { VideoQuality.fromRaw(it) } },
                frameRate = container.decodeValue("frameRate", d.frameRate) { e -> readLong(e)?.let { FrameRate.fromRaw(it) } },
                recordQuality =
                    container.decodeValue("recordQuality", d.recordQuality) { e -> readLong(e)?.let { VideoQuality.fromRaw(it) } },
                grid = container.decodeValue("grid", d.grid) { GridSpec.fromJson(it) },
                guides = container.decodeValue("guides", d.guides) { GuideSet.fromJson(it) },
                skeletonOn = container.decodeValue("skeletonOn", d.skeletonOn, ::readBool),
                questionnaireSettled =
                    container.decodeValue("questionnaireSettled", d.questionnaireSettled, ::readBool),
                sports = container.decodeValue("sports", d.sports) { e ->
                    readList(e) { s -> readString(s)?.let { Sport.fromRaw(it) } }
                },
                gestureNumbers = container.decodeValue("gestureNumbers", d.gestureNumbers, ::readBool),
                deviceID =
                    container.decodeValue<Uuid?>("deviceID", null, ::readUuid),
                arrowSpeed =
                    container.decodeValue("arrowSpeed", null) { runCatching { ArrowSpeedSetup.fromJson(it) }.getOrNull() },
                consoleIntroSeen = container.decodeValue("consoleIntroSeen", d.consoleIntroSeen, ::readBool),
                speedConditionsSeen =
                    container.decodeValue("speedConditionsSeen", d.speedConditionsSeen, ::readBool),
                modelConsent =
                    container.decodeValue("modelConsent", d.modelConsent) { e -> readString(e)?.let { ModelConsent.fromRaw(it) } },
                modelClipsSent = container.decodeValue("modelClipsSent", d.modelClipsSent, ::readLong),
                modelSentClipIDs =
                    container.decodeValue("modelSentClipIDs", d.modelSentClipIDs) { e ->
                        readList(e, ::readString)
                    },
                modelQueuedTimes =
                    container.decodeValue("modelQueuedTimes", d.modelQueuedTimes) { e ->
                        // Stored as seconds since 2001, kept in memory as seconds since 1970.
                        readList(e) { item -> readDouble(item)?.plus(SECONDS_FROM_1970_TO_2001) }
                    },
                usageStats = container.decodeValue("usageStats", d.usageStats, ::readBool),
                errorReportsQueued =
                    container.decodeValue("errorReportsQueued", d.errorReportsQueued, ::readLong),
            )
        }

        /** Per-field fallback: a field that is absent, null or unreadable takes [default]. */
        private fun <T> JsonObject.decodeValue(key: String, default: T, read: (JsonElement) -> T?): T {
            // An absent key and an explicit JSON null are handled alike, so writers that drop
            // optional keys and writers that write null decode the same way.
            val value = get(key) ?: return default
            // Because of this check, readers such as GridSpec.fromJson are never handed a JSON
            // null.
            if (value is JsonNull) return default
            // When a reader returns null, the field takes its fallback value instead of failing
            // the whole decode.
            return read(value) ?: default
        }

        /** Finite whole values below 1e15 are written as integers, everything else as a double. */
        private fun swiftNumber(value: Double): JsonPrimitive =
            if (value.isFinite() && value == floor(value) && abs(value) < 1e15)
                // The 1e15 bound keeps the conversion well inside the exact Long range. For
                // example, 3.0 becomes 3, 1e16 stays a double, and NaN stays a double.
                JsonPrimitive(value.toLong())
            else
                JsonPrimitive(value)

        /** Seconds from 1970-01-01 to 2001-01-01. */
        private const val SECONDS_FROM_1970_TO_2001 = 978_307_200.0

        private val uuidShape =
            Regex("[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}")

        private fun number(element: JsonElement): JsonPrimitive? {
            val primitive = element as? JsonPrimitive ?: return null
            // Unquoted true and false are non-string primitives, so they are rejected by their
            // text. A quoted "5" is also rejected, so strings are never read as numbers.
            return if (primitive is JsonNull || primitive.isString || primitive.content == "true" || primitive.content == "false") null
            else primitive
        }

        internal fun readDouble(element: JsonElement): Double? {
            val content = number(element)?.content ?: return null
            // Non-finite values count as unreadable.
            val result = content.toDoubleOrNull() ?: return null
            // For example, the literal 1e400 parses to Infinity and is turned into null here.
            return if (result.isFinite()) result else null
        }

        internal fun readLong(element: JsonElement): Long? {
            val content = number(element)?.content ?: return null
            // This fast path handles plain integer text such as 42 exactly, including values
            // beyond double precision.
            content.toLongOrNull()?.let { return it }
            // Text like 42.0 or 4.2e1 gives 42. Text like 42.5 is rejected by the floor check
            // below.
            val whole = content.toDoubleOrNull() ?: return null
            if (!whole.isFinite() || whole != floor(whole)) return null
            if (whole < Long.MIN_VALUE.toDouble() || whole >= Long.MAX_VALUE.toDouble()) return null
            return whole.toLong()
        }

        internal fun readBool(element: JsonElement): Boolean? {
            val primitive = element as? JsonPrimitive ?: return null
            // A quoted "true" is a string and is refused, so only bare JSON booleans count.
            if (primitive.isString) return null
            return when (primitive.content) {
                "true" -> true
                "false" -> false
                else -> null
            }
        }

        internal fun readString(element: JsonElement): String? {
            val primitive = element as? JsonPrimitive ?: return null
            // Numbers and booleans are not converted into text; only JSON strings are accepted.
            return if (primitive.isString) primitive.content else null
        }

        internal fun readUuid(element: JsonElement): Uuid? {
            val content = readString(element) ?: return null
            // Checking the shape first means a malformed id yields null instead of letting
            // Uuid.parse throw.
            if (!uuidShape.matches(content)) return null
            return Uuid.parse(content.lowercase(Locale.ROOT))
        }

        private fun <T> readList(element: JsonElement, item: (JsonElement) -> T?): List<T>? {
            val array = element as? JsonArray ?: return null
            // The return inside the lambda exits readList itself, so one unreadable item makes the
            // whole list null. An empty array still gives an empty list.
            return array.map { item(it) ?: return null }
        }
    }
}
