package evvirel.videodelay.domain

import kotlin.uuid.Uuid

/** A connected peer. */
data class PeerIdentity(
    val deviceID: Uuid,
    val kind: DeviceKind,
    val name: String,
) {
    /** True when this peer is a camera. */
    val isLocalCamera: Boolean get() = kind == DeviceKind.camera
}
