/*
 * Carries a Hello message's fields, with the protocol version v first.
 */
package evvirel.videodelay.domain

import kotlin.uuid.Uuid

data class Hello(
    val v: Long,            // wire protocol version, first
    val id: Uuid,
    val kind: DeviceKind,
    val name: String,
    val caps: SensorCapabilities,
) {
    /**
     * Fills v from LinkProtocol.version, widened to Long, so callers supply only the other four
     * fields.
     */
    constructor(id: Uuid, kind: DeviceKind, name: String, caps: SensorCapabilities)
        : this(LinkProtocol.version.toLong(), id, kind, name, caps)
}
