/*
 * Checks the control channel's JSON line codec, the advertised TXT record and the pairing URL, by
 * round trips and by lists of inputs that must be refused. Every message must encode and decode
 * back equal. Malformed lines, bad records and bad URLs must come back as null rather than throw.
 */
package evvirel.videodelay.domain

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.uuid.Uuid

/** Job 16: the control channel's wire lines, the advertised TXT record and the pairing link. */
class ControlMessagesTest {
    private val id = Uuid.parse("0f8fad5b-d9cb-469f-a165-70867728950e")
    private val spec = StartSpec(Mode.delayed, 1280, 720, 30, 4_000_000)

    /**
     * Decodes the UTF-8 bytes of `text` as one wire line.
     */
    private fun line(text: String) = LinkMessage.decode(text.encodeToByteArray())

    @Test
    fun messagesRoundTripAndMalformedLinesAreRefused() {
        // The messages exercise quote and non-ASCII escaping, byte arrays with negative bytes, a
        // null field and the extreme values of UInt, Long and ULong.
        val messages = listOf(
            LinkMessage.hello(
                Hello(id, DeviceKind.iphone, "Ana's \"phone\" ✓",
                    SensorCapabilities(listOf(CaptureFormat(1280, 720, 30)), listOf(CameraFacing.back, CameraFacing.front))),
            ),
            LinkMessage.welcome(Welcome(EmplacementID.three, "Lane 3", spec, byteArrayOf(0, -1, 7, 42), "svc", 50_123)),
            LinkMessage.reject(LinkErrorCode.auth),
            LinkMessage.ready,
            LinkMessage.reconfigure(Reconfigure(Mode.live)),
            LinkMessage.probeAck(ProbeAck(UInt.MAX_VALUE, -5, Long.MAX_VALUE, Long.MIN_VALUE)),
            LinkMessage.status(SensorStatus(null, ThermalLevel.serious, ULong.MAX_VALUE, 90)),
        )
        for (message in messages) {
            // encoded() can return null, so the non-null assertion is part of the check; the wire
            // text becomes the failure message.
            val wire = message.encoded()!!
            assertEquals(message, LinkMessage.decode(wire), wire.decodeToString())
        }
        // Extra fields are ignored; a number up to 64 characters long is read.
        assertEquals(LinkMessage.ready, line("""{"t":"READY","x":[1,2]}"""))
        // "1." followed by 62 zeros is a 64-character token and is read as the whole number 1.
        assertEquals(LinkMessage.probe(Probe(1u, 1)), line("""{"t":"PROBE","p":{"id":1,"t0":1.${"0".repeat(62)}}}"""))

        // Refused inputs: non-JSON, trailing text, an unknown type, START without a bitrate, an
        // unknown error code, a null payload, an id below zero or above the UInt range, a
        // fractional t0 and an id with a leading zero.
        val refused = listOf(
            "not json",
            """{"t":"READY"} trailing""",
            """{"t":"NOPE"}""",
            """{"t":"START","p":{"mode":"delayed","width":1280,"height":720,"fps":30}}""",
            """{"t":"REJECT","p":"E_WHATEVER"}""",
            """{"t":"HELLO","p":null}""",
            """{"t":"PROBE","p":{"id":-1,"t0":0}}""",
            """{"t":"PROBE","p":{"id":4294967296,"t0":0}}""",
            """{"t":"PROBE","p":{"id":1,"t0":1.5}}""",
            """{"t":"PROBE","p":{"id":01,"t0":0}}""",
            // Over-long: a 65-character number token is dropped before decoding.
            """{"t":"PROBE","p":{"id":1,"t0":1.${"0".repeat(63)}}}""",
        )
        for (text in refused) assertNull(line(text), text)
        // The byte 0xC3 with no continuation byte is invalid UTF-8, and the line is refused.
        assertNull(LinkMessage.decode(byteArrayOf('{'.code.toByte(), 0xC3.toByte(), '}'.code.toByte())))
    }

    @Test
    fun txtRecordAndPairingLinkRoundTrip() {
        val record = TXTRecord(deviceID = id, kind = DeviceKind.mac, name = "Salle", freeSlots = 9)
        // A record built with 9 free slots reads back as 4.
        assertEquals(4, record.freeSlots)
        assertEquals(record, TXTRecord(record.entries.toMap()))
        // An added "v" entry makes the record unreadable, while an unknown kind is read as other.
        assertNull(TXTRecord(record.entries.toMap() + ("v" to "1")))
        assertEquals(DeviceKind.other, TXTRecord(record.entries.toMap() + ("kind" to "camera"))!!.kind)

        // A name with &, =, spaces and accents must survive the URL round trip, as must a missing
        // emplacement.
        val payload = PairingPayload(PairingCode("0042")!!, "Salle A&B = été", EmplacementID.three)
        val url = payload.url!!
        assertEquals(payload, PairingPayload(url))
        assertEquals(null, PairingPayload(PairingPayload(PairingCode(7)!!, "s", null).url!!)!!.emplacement)
        // The same URL with v=1 in place of v=2 is refused.
        assertNull(PairingPayload(url.replace("v=2", "v=1")))
        assertNull(PairingPayload("videodelay://pair?v=2&code=42&service=s"))
        // 10000, a non-digit, and Arabic-Indic digits are all refused, and the number 7 is padded
        // to "0007".
        assertEquals(listOf(null, null, null, "0007"),
            listOf(PairingCode(10_000), PairingCode("12a4"), PairingCode("١٢٣٤"), PairingCode(7)?.text))
    }
}
