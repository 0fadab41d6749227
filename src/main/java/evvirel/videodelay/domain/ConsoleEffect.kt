/*
 * The closed set of side-effect requests a console can emit, as plain data values: peer discovery
 * and admission, link messages, per-emplacement rings, delay and clock offset, rotation, camera
 * capture and platform actions. Nothing runs here; each value names its target (an emplacement,
 * peer or camera) and its parameters.
 */
package evvirel.videodelay.domain

import kotlin.uuid.Uuid

/**
 * Sealed, so a when over ConsoleEffect can list every case and needs no else branch.
 */
sealed interface ConsoleEffect {
    // link — discovery & admission
    data class advertise(val record: TXTRecord) : ConsoleEffect
    data object stopAdvertising : ConsoleEffect
    data class accept(val peer: PeerIdentity, val into: EmplacementID, val config: StartSpec) : ConsoleEffect
    data class reject(val peer: PeerIdentity, val code: LinkErrorCode) : ConsoleEffect
    data class disconnect(val emplacement: EmplacementID, val code: LinkErrorCode) : ConsoleEffect
    /**
     * Unlike disconnect, which targets one emplacement, this carries one code for all peers.
     */
    data class dropAllPeers(val code: LinkErrorCode) : ConsoleEffect
    data class send(val emplacement: EmplacementID, val message: LinkMessage) : ConsoleEffect

    // ring
    data class openRing(val emplacement: EmplacementID, val budget: RingBudget, val profile: CaptureProfile) : ConsoleEffect
    data class closeRing(val emplacement: EmplacementID) : ConsoleEffect
    data class resetStream(val emplacement: EmplacementID) : ConsoleEffect

    // delay service & clock
    data class setDelay(val emplacement: EmplacementID, val delay: TickSpan) : ConsoleEffect
    data class applyClockOffset(val emplacement: EmplacementID, val estimate: ClockEstimate) : ConsoleEffect

    // rotation
    data class applyRotation(val emplacement: EmplacementID, val rotation: Long) : ConsoleEffect

    // capture
    data class startCamera(val camera: Uuid, val into: EmplacementID, val profile: CaptureProfile) : ConsoleEffect
    /**
     * Keyed by camera alone, while startCamera also names an emplacement through into.
     */
    data class stopCamera(val camera: Uuid) : ConsoleEffect

    // platform
    data class holdDisplayAwake(val on: Boolean) : ConsoleEffect
    data class announce(val announcement: ConsoleAnnouncement) : ConsoleEffect
}
