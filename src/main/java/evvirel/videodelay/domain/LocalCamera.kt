package evvirel.videodelay.domain

import kotlin.uuid.Uuid

/**
 * One of the console's own lenses, as its camera port lists it: its [id] and its [name].
 */
data class LocalCamera(val id: Uuid, val name: String) {
    /** The camera as a peer: it holds an emplacement the way a paired phone does. */
    val peer: PeerIdentity get() = PeerIdentity(id, DeviceKind.camera, name)
}
