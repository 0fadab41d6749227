package evvirel.videodelay.domain

import kotlin.uuid.Uuid

/** The console's state: its identity, its emplacements and the settings the cameras are asked for. */
data class ConsoleState(
    val consoleID: Uuid,
    val name: String,
    val code: PairingCode,
    /** Whether the console can be discovered by cameras. */
    val isDiscoverable: Boolean = false,
    /** The four places, each of which a camera may hold. */
    val emplacements: Emplacements<Emplacement> = Emplacements(Emplacement()),
    val layout: ConsoleLayout = ConsoleLayout.full,
    /** A proposed layout, if there is one. */
    val proposal: ConsoleLayout? = null,
    /** The order of the emplacements on the wall. */
    val wallOrder: List<EmplacementID> = EmplacementID.allCases,
    /** The delay every emplacement shares unless it carries its own override. */
    val globalDelay: TickSpan = SessionState.defaultDelay,
    val mode: Mode = Mode.delayed,
    /** The capture settings requested of paired devices (see [requestedProfile]). */
    val quality: VideoQuality = VideoQuality.p720,
    val frameRate: FrameRate = FrameRate.fps30,
    /** Throttling of authentication attempts. */
    val throttle: AuthThrottle = AuthThrottle(),
    /** Progress through the setup guide. */
    val setup: Setup = Setup(),
    val clock: Ticks = Ticks.zero,
    val cameras: List<LocalCamera> = emptyList(),
    /** The IDs of the chosen cameras. */
    val chosenCameras: Set<Uuid> = emptySet(),
) {
    val connectedCount: Long get() = emplacements.count { it.link.isHeld }
    /**
     * Any rotation not a multiple of 180, such as 90, 270 or -90, counts as portrait.
     */
    val portraitCount: Long get() = emplacements.count { it.link.isHeld && it.rotation % 180 != 0L }
    /** Every emplacement whose link is occupied. */
    val occupiedCount: Long get() = emplacements.count { it.link.isOccupied }
    /**
     * Counts only held links, not occupied ones, and is advertised as freeSlots to cameras.
     */
    val freeCount: Long get() = LinkProtocol.maximumEmplacements - connectedCount

    /** The emplacement held by the given local camera, if any. */
    fun emplacement(ofCamera: Uuid): EmplacementID? = emplacements.first {
        val peer = it.link.peer
        // Only local-camera peers match, so a remote device sharing the ID is ignored.
        peer != null && peer.isLocalCamera && peer.deviceID == ofCamera
    }

    /** A camera may be shown if it already holds a connected emplacement, or if one is still free. */
    fun canShow(camera: Uuid): Boolean {
        val id = emplacement(camera)
        // A camera already holding a connected emplacement stays showable even when no slot is
        // free.
        return (id != null && emplacements[id].link.isHeld) || connectedCount < LinkProtocol.maximumEmplacements
    }

    /** The capture profile the console requests of a paired device. */
    val requestedProfile: CaptureProfile
        get() = CaptureProfile(quality = quality, frameRate = frameRate)

    /** The TXT record the console advertises. */
    val advertisement: TXTRecord
        get() = TXTRecord(
            deviceID = consoleID,
            kind = DeviceKind.mac,
            name = name,
            freeSlots = freeCount,
        )

    /** The delay an emplacement shows now: the framing delay until the session has started,
     *  then the chosen one. */
    fun delay(id: EmplacementID): TickSpan =
        if (!setup.hasStarted) Companion.framingDelay else chosenDelay(id)

    /** The delay an emplacement carries: a per-emplacement override wins over the global delay. */
    fun chosenDelay(id: EmplacementID): TickSpan = emplacements[id].delayOverride ?: globalDelay

    val phase: ConsolePhase
        get() = when {
            // A started session stays running even if every camera has since disconnected.
            setup.hasStarted -> ConsolePhase.running
            connectedCount > 0 -> ConsolePhase.ready
            else -> ConsolePhase.waiting
        }

    /** Whether the given setup step has been completed. */
    fun isDone(step: SetupStep): Boolean = when (step) {
        // Connecting and placing both count as done as soon as any emplacement is held.
        SetupStep.connect, SetupStep.place -> connectedCount > 0
        SetupStep.delay -> setup.hasChosenDelay
        SetupStep.act, SetupStep.review -> setup.hasStarted
    }

    companion object {
        /** The delay shown until the session has started: the feed lead plus two keyframe
         *  intervals of the standard capture profile. */
        val framingDelay: TickSpan =
            PresentationPolicy.feedLead + CaptureProfile.standard.keyframeInterval +
                CaptureProfile.standard.keyframeInterval
    }
}

/** Equal shares unless exactly half of the ids are rotated to portrait; then 2:3 or 3:2,
 *  depending on [portraitFirst]. */
internal fun groupedBandShares(portraitFirst: Boolean, ids: List<EmplacementID>, state: ConsoleState): BandShares {
    val portraits = ids.filter { state.emplacements[it].rotation % 180 != 0L }
    // ids.size / 2 rounds down, so with three ids a single portrait already counts as half; with
    // four ids two portraits give 2:3 when portraitFirst, otherwise 3:2.
    return if (portraits.size != ids.size / 2) BandShares(1, 1)
           else if (portraitFirst) BandShares(2, 3) else BandShares(3, 2)
}
