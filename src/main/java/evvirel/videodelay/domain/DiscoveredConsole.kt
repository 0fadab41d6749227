package evvirel.videodelay.domain

import kotlin.uuid.Uuid

/** A console found by discovery; `id` is its `deviceID`. */
data class DiscoveredConsole(
    val deviceID: Uuid,
    val kind: DeviceKind,
    val name: String,
    val freeSlots: Long,
) {
    constructor(record: TXTRecord) : this(record.deviceID, record.kind, record.name, record.freeSlots)

    /**
     * Identity is the deviceID.
     */
    val id: Uuid get() = deviceID

    /**
     * Zero or negative free slots both count as full.
     */
    val isFull: Boolean get() = freeSlots <= 0L
}
