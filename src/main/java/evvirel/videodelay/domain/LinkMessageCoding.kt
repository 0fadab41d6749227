/*
 * Converts link messages to JSON objects and back. Encoding picks a wire tag and builds an
 * optional payload for each message variant. Decoding runs in a fixed order: strict UTF-8 text,
 * then a StrictJson document that must be an object, then a tag lookup, then a per-kind decoder.
 * Those decoders read fields through the required/optional/string/obj/array accessors and the
 * integer width checks, and any violation throws LinkDecodingFailure. Numeric fields go through
 * integer(), which parses plain literals exactly, sends fraction or exponent forms through Double,
 * and rebuilds large values from their digits with decimalMagnitude.
 */
package evvirel.videodelay.domain

import java.nio.charset.CharacterCodingException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonUnquotedLiteral

// Encodes link messages as {"t": tag, "p": payload} JSON objects. Decoding is strict:
// required fields must be present and non-null, integers must fit their exact width,
// and unknown enum raw values are rejected; extra fields are ignored.
internal object LinkMessageCoding {
    /**
     * Five variants (ready, stop, heartbeat, sleep, wake) produce a null payload, so their object
     * carries only "t". The probe id is widened with toLong, so the unsigned value is written as a
     * non-negative JSON number.
     */
    fun encode(message: LinkMessage): JsonObject {
        val (tag, payload) = when (message) {
            is LinkMessage.hello -> "HELLO" to hello(message.value)
            is LinkMessage.welcome -> "WELCOME" to welcome(message.value)
            is LinkMessage.reject -> "REJECT" to JsonPrimitive(message.value.rawValue)
            LinkMessage.ready -> "READY" to null
            is LinkMessage.start -> "START" to startSpec(message.value)
            LinkMessage.stop -> "STOP" to null
            is LinkMessage.reconfigure -> "RECONFIGURE" to reconfigure(message.value)
            is LinkMessage.probe -> "PROBE" to JsonObject(
                mapOf("id" to JsonPrimitive(message.value.id.toLong()), "t0" to JsonPrimitive(message.value.t0)),
            )
            is LinkMessage.probeAck -> "PROBE_ACK" to JsonObject(
                mapOf(
                    "id" to JsonPrimitive(message.value.id.toLong()),
                    "t0" to JsonPrimitive(message.value.t0),
                    "t1" to JsonPrimitive(message.value.t1),
                    "t2" to JsonPrimitive(message.value.t2),
                ),
            )
            LinkMessage.heartbeat -> "HEARTBEAT" to null
            is LinkMessage.status -> "STATUS" to status(message.value)
            LinkMessage.sleep -> "SLEEP" to null
            LinkMessage.wake -> "WAKE" to null
            is LinkMessage.error -> "ERROR" to JsonPrimitive(message.value.rawValue)
        }
        // linkedMapOf keeps "t" ahead of "p" in the output's key order.
        val fields = linkedMapOf<String, JsonElement>("t" to JsonPrimitive(tag))
        // The payload key is left out rather than written as JSON null. decode never reads "p" for
        // the data-less tags, so either form is accepted.
        if (payload != null) fields["p"] = payload
        return JsonObject(fields)
    }

    /**
     * Capture formats become an array of width/height/fps objects, and cameras become an array of
     * raw strings, both nested under "caps".
     */
    private fun hello(value: Hello): JsonObject {
        val formats = JsonArray(
            value.caps.formats.map { format ->
                JsonObject(
                    mapOf(
                        "width" to JsonPrimitive(format.width),
                        "height" to JsonPrimitive(format.height),
                        "fps" to JsonPrimitive(format.fps),
                    ),
                )
            },
        )
        val cameras = JsonArray(value.caps.cameras.map { JsonPrimitive(it.rawValue) })
        return JsonObject(
            mapOf(
                "v" to JsonPrimitive(value.v),
                "id" to JsonPrimitive(LinkParsing.uuidString(value.id)),
                "kind" to JsonPrimitive(value.kind.rawValue),
                "name" to JsonPrimitive(value.name),
                "caps" to JsonObject(mapOf("formats" to formats, "cameras" to cameras)),
            ),
        )
    }

    private fun startSpec(value: StartSpec): JsonObject = JsonObject(
        mapOf(
            "mode" to JsonPrimitive(value.mode.rawValue),
            "width" to JsonPrimitive(value.width),
            "height" to JsonPrimitive(value.height),
            "fps" to JsonPrimitive(value.fps),
            "bitrate" to JsonPrimitive(value.bitrate),
        ),
    )

    private fun welcome(value: Welcome): JsonObject = JsonObject(
        mapOf(
            "slot" to JsonPrimitive(value.slot),
            "name" to JsonPrimitive(value.name),
            "config" to startSpec(value.config),
            "mediaSalt" to JsonPrimitive(Base64Swift.encode(value.mediaSalt)),
            "mediaService" to JsonPrimitive(value.mediaService),
            "mediaPort" to JsonPrimitive(value.mediaPort),
        ),
    )

    /**
     * Only non-null fields are written, so a Reconfigure with nothing set encodes as {}.
     * decodeReconfigure maps absent or null keys back to null.
     */
    private fun reconfigure(value: Reconfigure): JsonObject {
        val fields = linkedMapOf<String, JsonElement>()
        value.mode?.let { fields["mode"] = JsonPrimitive(it.rawValue) }
        value.width?.let { fields["width"] = JsonPrimitive(it) }
        value.height?.let { fields["height"] = JsonPrimitive(it) }
        value.fps?.let { fields["fps"] = JsonPrimitive(it) }
        value.bitrate?.let { fields["bitrate"] = JsonPrimitive(it) }
        return JsonObject(fields)
    }

    /**
     * batteryPercent is left out when null. encodedFrames is emitted as its own decimal text, an
     * unquoted number, and decodeStatus reads it back with the full Uint64 width.
     */
    private fun status(value: SensorStatus): JsonObject {
        val fields = linkedMapOf<String, JsonElement>()
        value.batteryPercent?.let { fields["batteryPercent"] = JsonPrimitive(it) }
        fields["thermal"] = JsonPrimitive(value.thermal.rawValue)
        fields["encodedFrames"] = JsonUnquotedLiteral(value.encodedFrames.toString())
        fields["rotation"] = JsonPrimitive(value.rotation)
        return JsonObject(fields)
    }

    /**
     * Invalid UTF-8 is turned into LinkDecodingFailure so callers see a single failure type for
     * every bad input.
     */
    fun decode(data: ByteArray): LinkMessage {
        val text = try {
            data.decodeToString(throwOnInvalidSequence = true)
        } catch (_: CharacterCodingException) {
            throw LinkDecodingFailure()
        }
        // A top-level array, string or number is rejected here, before any field is read.
        val root = StrictJson(text).parseDocument() as? StrictJson.Obj ?: throw LinkDecodingFailure()
        // A missing, null or non-string "t" fails inside string(), and an unknown tag string fails
        // at the map lookup.
        return when (tags[root.string("t")] ?: throw LinkDecodingFailure()) {
            0 -> LinkMessage.hello(decodeHello(root.obj("p")))
            1 -> LinkMessage.welcome(decodeWelcome(root.obj("p")))
            2 -> LinkMessage.reject(LinkErrorCode.fromRaw(root.string("p")) ?: throw LinkDecodingFailure())
            // Data-less tags ignore whatever "p" holds.
            3 -> LinkMessage.ready
            4 -> LinkMessage.start(decodeStartSpec(root.obj("p")))
            5 -> LinkMessage.stop
            6 -> LinkMessage.reconfigure(decodeReconfigure(root.obj("p")))
            // The probe id must fit an unsigned 32-bit range, while the timestamps are signed
            // 64-bit values.
            7 -> LinkMessage.probe(root.obj("p").let { Probe(uint32(it, "id"), int64(it, "t0")) })
            8 -> LinkMessage.probeAck(
                root.obj("p").let { ProbeAck(uint32(it, "id"), int64(it, "t0"), int64(it, "t1"), int64(it, "t2")) },
            )
            9 -> LinkMessage.heartbeat
            10 -> LinkMessage.status(decodeStatus(root.obj("p")))
            11 -> LinkMessage.sleep
            12 -> LinkMessage.wake
            else -> LinkMessage.error(LinkErrorCode.fromRaw(root.string("p")) ?: throw LinkDecodingFailure())
        }
    }

    /**
     * The keys match the tag strings that encode writes, and decode dispatches on the integer
     * values.
     */
    private val tags = mapOf(
        "HELLO" to 0,
        "WELCOME" to 1,
        "REJECT" to 2,
        "READY" to 3,
        "START" to 4,
        "STOP" to 5,
        "RECONFIGURE" to 6,
        "PROBE" to 7,
        "PROBE_ACK" to 8,
        "HEARTBEAT" to 9,
        "STATUS" to 10,
        "SLEEP" to 11,
        "WAKE" to 12,
        "ERROR" to 13,
    )

    /**
     * kind is built straight from the string with no check, whereas every camera entry must be a
     * known CameraFacing raw value.
     */
    private fun decodeHello(p: StrictJson.Obj): Hello {
        val v = int64(p, "v")
        val id = LinkParsing.uuid(p.string("id")) ?: throw LinkDecodingFailure()
        val kind = DeviceKind(p.string("kind"))
        val name = p.string("name")
        val caps = p.obj("caps")
        return Hello(
            v = v,
            id = id,
            kind = kind,
            name = name,
            caps = SensorCapabilities(
                formats = caps.array("formats").map {
                    // A single non-object entry fails the whole message instead of being skipped.
                    val format = it as? StrictJson.Obj ?: throw LinkDecodingFailure()
                    CaptureFormat(int64(format, "width"), int64(format, "height"), int64(format, "fps"))
                },
                cameras = caps.array("cameras").map {
                    CameraFacing.fromRaw((it as? StrictJson.Str)?.value ?: throw LinkDecodingFailure())
                        ?: throw LinkDecodingFailure()
                },
            ),
        )
    }

    /**
     * mode must be a known raw value, and the four numbers must fit a signed 64-bit range.
     */
    private fun decodeStartSpec(p: StrictJson.Obj): StartSpec = StartSpec(
        Mode.fromRaw(p.string("mode")) ?: throw LinkDecodingFailure(),
        int64(p, "width"),
        int64(p, "height"),
        int64(p, "fps"),
        int64(p, "bitrate"),
    )

    private fun decodeWelcome(p: StrictJson.Obj): Welcome = Welcome(
        int64(p, "slot"),
        p.string("name"),
        decodeStartSpec(p.obj("config")),
        Base64Swift.decode(p.string("mediaSalt")) ?: throw LinkDecodingFailure(),
        p.string("mediaService"),
        int64(p, "mediaPort"),
    )

    /**
     * A mode that is present must be a string with a known raw value. The numeric fields keep the
     * Int64 rules when present.
     */
    private fun decodeReconfigure(p: StrictJson.Obj): Reconfigure = Reconfigure(
        p.optional("mode")?.let {
            Mode.fromRaw((it as? StrictJson.Str ?: throw LinkDecodingFailure()).value)
                ?: throw LinkDecodingFailure()
        },
        p.optional("width")?.let { int64(it) },
        p.optional("height")?.let { int64(it) },
        p.optional("fps")?.let { int64(it) },
        p.optional("bitrate")?.let { int64(it) },
    )

    /**
     * thermal is an integer raw value checked by ThermalLevel.fromRaw. encodedFrames accepts the
     * whole unsigned 64-bit range.
     */
    private fun decodeStatus(p: StrictJson.Obj): SensorStatus = SensorStatus(
        p.optional("batteryPercent")?.let { int64(it) },
        ThermalLevel.fromRaw(int64(p, "thermal")) ?: throw LinkDecodingFailure(),
        integer(p.required("encodedFrames"), IntegerWidth.Uint64).magnitude,
        int64(p, "rotation"),
    )

    /**
     * An absent key and an explicit null fail alike, so a sender cannot null out a required field.
     */
    private fun StrictJson.Obj.required(key: String): StrictJson.Value {
        val value = fields[key] ?: throw LinkDecodingFailure()
        if (value is StrictJson.Null) throw LinkDecodingFailure()
        return value
    }

    /**
     * Absent and null are treated the same, so either one yields null.
     */
    private fun StrictJson.Obj.optional(key: String): StrictJson.Value? {
        val value = fields[key] ?: return null
        return if (value is StrictJson.Null) null else value
    }

    private fun StrictJson.Obj.string(key: String): String =
        (required(key) as? StrictJson.Str)?.value ?: throw LinkDecodingFailure()

    private fun StrictJson.Obj.obj(key: String): StrictJson.Obj =
        required(key) as? StrictJson.Obj ?: throw LinkDecodingFailure()

    private fun StrictJson.Obj.array(key: String): List<StrictJson.Value> =
        (required(key) as? StrictJson.Arr ?: throw LinkDecodingFailure()).items

    private fun int64(owner: StrictJson.Obj, key: String): Long = int64(owner.required(key))

    /**
     * Uint32 caps the magnitude at 4294967295 and rejects negative values other than zero, so
     * toUInt cannot truncate.
     */
    private fun uint32(owner: StrictJson.Obj, key: String): UInt = integer(owner.required(key), IntegerWidth.Uint32)
        .magnitude
        .toUInt()

    /**
     * max bounds literals written as plain integers, and lower/upperExclusive bound literals
     * parsed as Double. For example, Uint32 accepts 4294967295 and 4.294967295e9 but rejects
     * 4294967296.
     */
    private enum class IntegerWidth(
        val signed: Boolean,
        val max: ULong,
        val lower: Double,
        val upperExclusive: Double,
    ) {
        Int64(true, Long.MAX_VALUE.toULong(), Long.MIN_VALUE.toDouble(), 9_223_372_036_854_775_808.0),
        Uint32(false, 4_294_967_295uL, 0.0, 4_294_967_296.0),
        Uint64(false, ULong.MAX_VALUE, 0.0, 18_446_744_073_709_551_616.0),
    }

    /**
     * The sign is kept apart from the magnitude so that a magnitude of 2^63, needed for
     * Long.MIN_VALUE, still fits in a ULong.
     */
    private class SwiftInteger(
        val negative: Boolean,
        val magnitude: ULong,
    )

    private fun int64(value: StrictJson.Value): Long {
        val number = integer(value, IntegerWidth.Int64)
        /**
         * A negative result is built by two's-complement wrap. For "-5", 0uL - 5uL gives 2^64-5,
         * which toLong turns into -5. A magnitude of 2^63 becomes Long.MIN_VALUE.
         */
        return if (number.negative) (0uL - number.magnitude).toLong() else number.magnitude.toLong()
    }

    private fun integer(
        value: StrictJson.Value,
        width: IntegerWidth,
    ): SwiftInteger {
        // Only JSON numbers are accepted, so the quoted digit string "5" fails.
        val text = (value as? StrictJson.Num ?: throw LinkDecodingFailure()).text
        val negative = text.startsWith("-")
        val integerLike = text.none { it == '.' || it == 'e' || it == 'E' }
        if (integerLike) {
            // Digits that overflow ULong make toULongOrNull return null, which fails.
            val magnitude = (if (negative) text.substring(1) else text).toULongOrNull()
                ?: throw LinkDecodingFailure()
            // Zero, including "-0", is normalised to non-negative so the negative checks below
            // never reject it.
            if (magnitude == 0uL) return SwiftInteger(false, 0uL)
            if (negative) {
                // A negative value needs a signed width and a magnitude of at most 2^63, so
                // "-9223372036854775809" fails and any nonzero negative fails for Uint32 and
                // Uint64.
                if (!width.signed || magnitude > Long.MIN_VALUE.toULong()) {
                    throw LinkDecodingFailure()
                }
            } else if (magnitude > width.max) {
                throw LinkDecodingFailure()
            }
            return SwiftInteger(negative, magnitude)
        }
        // Fraction and exponent forms must name a whole number: "1.0" gives 1 and "2e3" gives
        // 2000, while "1.5" and overflow to Infinity fail.
        val exactDouble = text.toDoubleOrNull() ?: throw LinkDecodingFailure()
        if (exactDouble.isInfinite() || exactDouble.isNaN() || exactDouble != kotlin.math.floor(exactDouble)) {
            throw LinkDecodingFailure()
        }
        // For example, 1e19 fails for Int64 because it is at or above upperExclusive, but passes
        // for Uint64.
        if (exactDouble < width.lower || exactDouble >= width.upperExclusive) throw LinkDecodingFailure()
        val integerMagnitude = kotlin.math.abs(exactDouble)
        // Below 2^53 the Double-to-Long conversion is exact. The sign comes from the Double, so
        // "-0.0" becomes non-negative zero.
        if (integerMagnitude < 9_007_199_254_740_992.0) {
            return SwiftInteger(exactDouble < 0.0, integerMagnitude.toLong().toULong())
        }
        // Beyond 2^53 a Double is not exact, so the magnitude is recomputed from the literal's digits.
        val magnitude = decimalMagnitude(text)
        // The exact magnitude gets the same max check that plain literals get.
        if (magnitude > width.max) throw LinkDecodingFailure()
        return SwiftInteger(negative, magnitude)
    }

    /**
     * Splits the literal into significant digits plus a base-10 exponent, then scales. For
     * "1.2345e20", the significand is "12345" and the exponent goes to -4 after the fraction and
     * to 16 after the exponent, giving 12345 times 10^16.
     */
    private fun decimalMagnitude(text: String): ULong {
        val significand = StringBuilder()
        var exponent = 0
        var index = if (text.startsWith("-")) 1 else 0
        var overflow = false
        while (index < text.length && text[index] in '0'..'9') {
            val digit = text[index++]
            // Integer digits past the significand's capacity are not stored but raise the
            // exponent, which keeps each digit's place value.
            if (overflow) {
                if (exponent == 127) throw LinkDecodingFailure()
                exponent++
            } else if (!accumulateDigit(significand, digit)) {
                overflow = true
                if (exponent == 127) throw LinkDecodingFailure()
                exponent++
            }
        }
        if (index < text.length && text[index] == '.') {
            index++
            while (index < text.length && text[index] in '0'..'9') {
                val digit = text[index++]
                // Fraction digits past capacity are dropped. Each stored fraction digit lowers the
                // exponent by one.
                if (overflow) {
                    continue
                } else if (!accumulateDigit(significand, digit)) {
                    overflow = true
                } else {
                    if (exponent == -128) throw LinkDecodingFailure()
                    exponent--
                }
            }
        }
        if (index < text.length && (text[index] == 'e' || text[index] == 'E')) {
            index++
            var exponentNegative = false
            // An explicit sign is consumed, and only '-' makes the written exponent negative.
            if (text[index] == '-' || text[index] == '+') exponentNegative = text[index++] == '-'
            var written = 0
            while (index < text.length && text[index] in '0'..'9') {
                written = written * 10 + (text[index++] - '0')
                // The written exponent is capped while it is read, and the combined exponent must
                // then stay within -128..127.
                if (written > 254) throw LinkDecodingFailure()
            }
            val total = (if (exponentNegative) -written else written) + exponent
            if (total > 127 || total < -128) throw LinkDecodingFailure()
            exponent = total
        }
        // An empty significand means every digit was a zero, so the value is 0.
        if (significand.isEmpty()) return 0uL
        // Trailing zeros move into the exponent, so "1200" becomes significand "12" with exponent
        // 2.
        while (significand.last() == '0') {
            significand.setLength(significand.length - 1)
            exponent++
        }
        // A significand of up to 39 digits can exceed ULong, and in that case parsing fails.
        var magnitude = significand.toString().toULongOrNull() ?: throw LinkDecodingFailure()
        if (exponent < 0) {
            // A negative exponent divides and truncates. By this point integer() has already
            // confirmed the value is whole.
            repeat(-exponent) { magnitude /= 10uL }
        } else {
            repeat(exponent) {
                // The check comes before the multiply, so an overflow throws instead of wrapping.
                if (magnitude > ULong.MAX_VALUE / 10uL) {
                    throw LinkDecodingFailure()
                }
                magnitude *= 10uL
            }
        }
        return magnitude
    }

    // Appends a significant digit unless the significand would exceed maxSignificand; leading zeros are skipped.
    private fun accumulateDigit(
        significand: StringBuilder,
        digit: Char,
    ): Boolean {
        if (significand.isEmpty() && digit == '0') return true
        // At 39 characters both strings have equal length, so comparing them as strings matches
        // comparing them as numbers.
        if (significand.length >= 39) return false
        if (significand.length == 38 && significand.toString() + digit > maxSignificand) return false
        significand.append(digit)
        return true
    }

    /**
     * This is the 39-digit ceiling that accumulateDigit compares a full-length significand
     * against.
     */
    private const val maxSignificand = "340282366920938463463374607431768211455"
}
