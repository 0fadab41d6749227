/*
 * Builds and parses the TXT record that advertises a device. One factory clamps the slot count,
 * and the other reads a key map and returns null when the version differs or any field is missing
 * or unparsable. The entries property writes the same five keys back out.
 */
package evvirel.videodelay.domain

import java.util.Locale
import kotlin.uuid.Uuid

/**
 * Registro TXT con el que se anuncia un dispositivo. `freeSlots` entra normalizado a `0...4`.
 */
@ConsistentCopyVisibility
data class TXTRecord private constructor(
    val deviceID: Uuid, val kind: DeviceKind, val name: String, val freeSlots: Long,
) {
    companion object {
        /**
         * A negative count becomes 0, and counts above LinkProtocol.maximumEmplacements are cut to
         * it.
         */
        operator fun invoke(
            deviceID: Uuid,
            kind: DeviceKind,
            name: String,
            freeSlots: Long,
        ): TXTRecord =
            TXTRecord(deviceID, kind, name, maxOf(0L, minOf(LinkProtocol.maximumEmplacements, freeSlots)))

        operator fun invoke(entries: Map<String, String>): TXTRecord? {
            // The text must equal version.toString() exactly.
            if (entries["v"] != LinkProtocol.version.toString()) return null
            val deviceID = LinkParsing.uuid(entries["id"] ?: return null) ?: return null
            val kind = DeviceKind(entries["kind"] ?: return null) ?: return null
            val name = entries["name"] ?: return null
            val slots = LinkParsing.int(entries["slots"] ?: return null) ?: return null
            // Parsed slots pass through the clamping factory, so out-of-range counts are
            // normalized rather than rejected.
            return invoke(deviceID, kind, name, slots)
        }
    }

    /**
     * Locale.ROOT keeps the uppercase id independent of the device locale.
     */
    val entries: List<Pair<String, String>>
        get() = listOf(
            "v" to LinkProtocol.version.toString(),
            "id" to deviceID.toString().uppercase(Locale.ROOT),
            "kind" to kind.rawValue,
            "name" to name,
            "slots" to freeSlots.toString(),
        )
}
