package evvirel.videodelay.domain

import kotlin.uuid.Uuid

/**
 * Everything that can happen to the console: the user's intent, messages
 * from peers, wire-level faults, the OS tick, and what the link itself has
 * measured.
 */
public sealed interface ConsoleEvent {
    // What happened to the app.
    public data object appeared : ConsoleEvent
    public data object disappeared : ConsoleEvent
    public data class userToggledDiscoverable(public val on: Boolean) : ConsoleEvent
    public data class userRegeneratedCode(public val code: PairingCode) : ConsoleEvent

    // What the link reported.
    public data class peerRequestedPairing(
        public val peer: PeerIdentity,
        public val caps: SensorCapabilities,
        public val preferred: EmplacementID?,
        public val at: Ticks,
    ) : ConsoleEvent
    public data class peerAuthFailed(public val at: Ticks) : ConsoleEvent
    public data class peerReady(public val emplacement: EmplacementID) : ConsoleEvent
    public data class peerLeft(public val emplacement: EmplacementID) : ConsoleEvent
    /** The user unpaired this connection. */
    public data class userDisconnected(public val emplacement: EmplacementID) : ConsoleEvent
    public data class peerReported(
        public val emplacement: EmplacementID, public val status: SensorStatus,
    ) : ConsoleEvent
    public data class peerErrored(
        public val emplacement: EmplacementID, public val code: LinkErrorCode,
    ) : ConsoleEvent

    // What the link measured.
    public data class clockEstimated(
        public val emplacement: EmplacementID, public val estimate: ClockEstimate,
    ) : ConsoleEvent
    public data class mediaSilent(
        public val emplacement: EmplacementID, public val since: Ticks,
    ) : ConsoleEvent
    public data class mediaResumed(public val emplacement: EmplacementID) : ConsoleEvent
    /** Wire-level: the connection is over. */
    public data class heartbeatLost(public val emplacement: EmplacementID) : ConsoleEvent
    /** The link's own reading of a peer's health. */
    public data class healthSampled(
        public val emplacement: EmplacementID, public val health: LinkHealth,
    ) : ConsoleEvent

    // What the console's own cameras are doing.
    public data class camerasChanged(public val cameras: List<LocalCamera>) : ConsoleEvent
    public data class userToggledCamera(
        public val camera: Uuid, public val on: Boolean,
    ) : ConsoleEvent
    public data class cameraStarted(public val emplacement: EmplacementID) : ConsoleEvent
    public data class cameraFailed(public val emplacement: EmplacementID) : ConsoleEvent

    // What the user chose for the screen.
    public data class userChoseLayout(public val layout: ConsoleLayout) : ConsoleEvent
    public data class userFocused(public val emplacement: EmplacementID?) : ConsoleEvent
    public data class userFeatured(public val emplacement: EmplacementID) : ConsoleEvent

    // What the user chose about the sync proposal.
    public data object userAcceptedProposal : ConsoleEvent
    public data object userDismissedProposal : ConsoleEvent

    // What the user chose about delay.
    public data class userChoseDelay(public val delay: TickSpan) : ConsoleEvent
    public data class userChoseEmplacementDelay(
        public val emplacement: EmplacementID, public val delay: TickSpan?,
    ) : ConsoleEvent
    public data class userRenamed(
        public val emplacement: EmplacementID, public val name: String,
    ) : ConsoleEvent
    public data class userChoseMode(public val mode: Mode) : ConsoleEvent
    public data object userStartedSession : ConsoleEvent
    public data object userEndedSession : ConsoleEvent

    // What the user chose about the grid and guides.
    public data class userToggledGrid(
        public val emplacement: EmplacementID,
    ) : ConsoleEvent
    public data class userChoseGridDensity(
        public val emplacement: EmplacementID, public val density: GridSpec.Density,
    ) : ConsoleEvent
    public data class userChoseGridOpacity(
        public val emplacement: EmplacementID, public val opacity: Double,
    ) : ConsoleEvent
    public data class userAddedGuide(
        public val emplacement: EmplacementID, public val guide: Guide,
    ) : ConsoleEvent
    public data class userMovedGuide(
        public val emplacement: EmplacementID, public val guide: Uuid,
        public val a: NormalizedPoint, public val b: NormalizedPoint,
    ) : ConsoleEvent
    public data class userColouredGuide(
        public val emplacement: EmplacementID, public val guide: Uuid, public val colorIndex: Long,
    ) : ConsoleEvent
    public data class userRemovedGuide(
        public val emplacement: EmplacementID, public val guide: Uuid,
    ) : ConsoleEvent
    public data class userClearedGuides(
        public val emplacement: EmplacementID,
    ) : ConsoleEvent

    /** The OS tick. */
    public data class secondElapsed(public val at: Ticks) : ConsoleEvent
}
