package evvirel.videodelay.domain

/**
 * Apply one event. Pure: same inputs, same outputs. Effects are what the host
 * must *do* — the state already records the decision.
 */
fun reduce(state: ConsoleState, event: ConsoleEvent): Pair<ConsoleState, List<ConsoleEffect>> {
    var next = state
    val out = mutableListOf<ConsoleEffect>()

    when (event) {
        is ConsoleEvent.appeared -> {
            out.add(ConsoleEffect.holdDisplayAwake(true))
            out.addAll(republish(next))
        }

        is ConsoleEvent.disappeared -> {
            out.add(ConsoleEffect.holdDisplayAwake(false))
            // A navigation pop is not a decision to stop. Links keep running.
        }

        is ConsoleEvent.userToggledDiscoverable -> {
            if (event.on != state.isDiscoverable) {
                next = next.copy(isDiscoverable = event.on)
                out.add(
                    if (event.on) ConsoleEffect.advertise(next.advertisement)
                    else ConsoleEffect.stopAdvertising
                )
            }
        }

        is ConsoleEvent.userRegeneratedCode -> {
            val code = event.code
            // The code gates pairing, so every remote peer paired under the old
            // one is cut.
            next = next.copy(code = code)

            for (id in EmplacementID.allCases) {
                val peer = next.emplacements[id].link.peer ?: continue
                if (peer.isLocalCamera) continue // no code to regenerate
                next = next.updating(id) { it.copy(link = EmplacementLink.empty, health = LinkHealth()) }
                out.add(ConsoleEffect.closeRing(id))
            }
            next = next.copy(throttle = next.throttle.reset())
            out.add(ConsoleEffect.dropAllPeers(LinkErrorCode.auth))
            out.add(ConsoleEffect.announce(ConsoleAnnouncement.codeRegenerated))
            out.addAll(republish(next))
        }

        is ConsoleEvent.peerRequestedPairing -> {
            // A remote peer cannot claim to be a local camera.
            val peer = if (event.peer.isLocalCamera) event.peer.copy(kind = DeviceKind.other) else event.peer
            next = next.copy(clock = maxOf(next.clock, event.at))

            // A request outside the discoverable window, or while pairing is
            // locked, is refused before capacity is checked.
            if (!state.isDiscoverable || state.throttle.isLocked(event.at)) {
                out.add(ConsoleEffect.reject(peer, LinkErrorCode.auth))
            } else {
                val target = emplacement(peer, event.preferred, state)
                if (target == null) {
                    out.add(ConsoleEffect.reject(peer, LinkErrorCode.full))
                    out.add(ConsoleEffect.announce(ConsoleAnnouncement.emplacementsFull))
                } else {
                    val spec = StartSpec(state.mode, state.requestedProfile)
                    if (!event.caps.supports(spec)) {
                        out.add(ConsoleEffect.reject(peer, LinkErrorCode.unsupported))
                        out.add(ConsoleEffect.announce(ConsoleAnnouncement.sensorFormatUnsupported(target)))
                    } else {
                        // Open the slot but do not start the stream: `start`
                        // is sent once the clock offset is known.
                        next = next.updating(target) {
                            it.copy(
                                name = it.name.ifEmpty { peer.name },
                                link = EmplacementLink.handshaking(peer)
                            )
                        }
                        // A successful pairing resets the lockout.
                        next = next.copy(throttle = next.throttle.reset())
                        out.add(ConsoleEffect.accept(peer, target, spec))
                        out.add(ConsoleEffect.openRing(target, RingBudget.covering(state.requestedProfile), state.requestedProfile))
                        // Fresh stream: the ring starts empty.
                        out.add(ConsoleEffect.resetStream(target))
                        out.add(ConsoleEffect.setDelay(target, next.delay(target)))
                        out.addAll(republish(next))
                        next = next.reproposeLayout()
                    }
                }
            }
        }

        is ConsoleEvent.peerAuthFailed -> {
            next = next.copy(clock = maxOf(next.clock, event.at))
            val (throttle, lockedUntil) = next.throttle.noteFailure(event.at)
            next = next.copy(throttle = throttle)
            if (lockedUntil != null) {
                out.add(ConsoleEffect.announce(ConsoleAnnouncement.pairingLocked(lockedUntil)))
            }
        }

        is ConsoleEvent.peerReady -> {
            // Transport detail; the interesting fact — the clock offset — arrives separately.
        }

        is ConsoleEvent.clockEstimated -> {
            if (state.emplacements[event.emplacement].link.isHeld) {
                next = next.updating(event.emplacement) {
                    it.copy(health = it.health.copy(clock = event.estimate))
                }
                out.add(ConsoleEffect.applyClockOffset(event.emplacement, event.estimate))

                // The stream starts only now that the clock offset is known.
                val link = state.emplacements[event.emplacement].link
                if (link is EmplacementLink.handshaking) {
                    next = next.updating(event.emplacement) { it.copy(link = EmplacementLink.live(link.peer)) }
                    out.add(ConsoleEffect.send(event.emplacement, LinkMessage.start(StartSpec(state.mode, state.requestedProfile))))
                }
            }
        }

        is ConsoleEvent.userDisconnected -> {
            val peer = state.emplacements[event.emplacement].link.peer ?: return next to out
            next = next.updating(event.emplacement) { it.copy(link = EmplacementLink.empty, health = LinkHealth()) }
            if (peer.isLocalCamera) {
                next = next.copy(chosenCameras = next.chosenCameras - peer.deviceID)
                next = next.forgetCameraName(peer, event.emplacement)
                out.add(ConsoleEffect.stopCamera(peer.deviceID))
            } else {
                out.add(ConsoleEffect.disconnect(event.emplacement, LinkErrorCode.auth))
            }
            out.add(ConsoleEffect.closeRing(event.emplacement))
            out.addAll(republish(next))
        }

        is ConsoleEvent.peerLeft -> {
            val peer = state.emplacements[event.emplacement].link.peer ?: return next to out
            next = next.updating(event.emplacement) { it.copy(link = EmplacementLink.lost(peer)) }
            out.addAll(republish(next))
        }

        is ConsoleEvent.heartbeatLost -> {
            val link = state.emplacements[event.emplacement].link
            val peer = link.peer
            // Any held link, a handshaking one included, is marked lost.
            if (peer != null && link.isHeld) {
                next = next.updating(event.emplacement) { it.copy(link = EmplacementLink.lost(peer)) }
                out.addAll(republish(next))
            }
        }

        is ConsoleEvent.mediaSilent -> {
            // Silent != gone. The link stays held.
            val link = state.emplacements[event.emplacement].link
            if (link is EmplacementLink.live) {
                next = next.updating(event.emplacement) {
                    it.copy(link = EmplacementLink.silent(link.peer, event.since))
                }
            }
        }

        is ConsoleEvent.mediaResumed -> {
            val link = state.emplacements[event.emplacement].link
            if (link is EmplacementLink.silent) {
                next = next.updating(event.emplacement) { it.copy(link = EmplacementLink.live(link.peer)) }
            }
        }

        is ConsoleEvent.peerReported -> {
            val status = event.status
            if (state.emplacements[event.emplacement].link.isHeld) {
                next = next.updating(event.emplacement) {
                    it.copy(health = it.health.copy(thermal = status.thermal, batteryPercent = status.batteryPercent))
                }
                if (status.rotation != state.emplacements[event.emplacement].rotation) {
                    next = next.updating(event.emplacement) { it.copy(rotation = status.rotation) }
                    out.add(ConsoleEffect.applyRotation(event.emplacement, status.rotation))
                    next = next.reproposeLayout()
                }
            }
        }

        is ConsoleEvent.peerErrored -> {
            if (event.code == LinkErrorCode.thermal) {
                next = next.updating(event.emplacement) {
                    it.copy(health = it.health.copy(thermal = ThermalLevel.critical))
                }
                out.add(ConsoleEffect.announce(ConsoleAnnouncement.sensorTooHot(event.emplacement)))
            }
        }

        is ConsoleEvent.healthSampled -> {
            val sample = event.health
            if (state.emplacements[event.emplacement].link.isOccupied) {
                next = next.updating(event.emplacement) {
                    // Only the transport figures are taken from the sample; the
                    // rest of the health is kept.
                    it.copy(
                        health = it.health.copy(transport = sample.transport, bitsPerSecond = sample.bitsPerSecond,
                            framesLostLastMinute = sample.framesLostLastMinute,
                            datagramsLostLastMinute = sample.datagramsLostLastMinute,
                            datagramsRefusedLastMinute = sample.datagramsRefusedLastMinute)
                    )
                }
            }
        }

        is ConsoleEvent.camerasChanged -> {
            next = next.copy(cameras = event.cameras)
            next = next.syncCameras(out)
        }

        is ConsoleEvent.userToggledCamera -> {
            if (event.on) {
                if (event.camera !in state.chosenCameras) {
                    if (!state.canShow(event.camera)) {
                        out.add(ConsoleEffect.announce(ConsoleAnnouncement.emplacementsFull))
                    } else {
                        next = next.copy(chosenCameras = next.chosenCameras + event.camera)
                        next = next.syncCameras(out)
                    }
                }
            } else {
                next = next.copy(chosenCameras = next.chosenCameras - event.camera)
                val target = state.emplacement(event.camera)
                if (target != null) {
                    state.emplacements[target].link.peer?.let { next = next.forgetCameraName(it, target) }
                    next = next.updating(target) { it.copy(link = EmplacementLink.empty, health = LinkHealth()) }
                    out.add(ConsoleEffect.stopCamera(event.camera))
                    out.add(ConsoleEffect.closeRing(target))
                    out.addAll(republish(next))
                }
            }
        }

        is ConsoleEvent.cameraStarted -> {
            val link = state.emplacements[event.emplacement].link
            val peer = link.peer
            if (link is EmplacementLink.handshaking && peer != null && peer.isLocalCamera) {
                next = next.updating(event.emplacement) { it.copy(link = EmplacementLink.live(peer)) }
            }
        }

        is ConsoleEvent.cameraFailed -> {
            // A failed camera leaves the chosen set and its slot is freed.
            val link = state.emplacements[event.emplacement].link
            val peer = link.peer
            if (peer != null && peer.isLocalCamera && link.isHeld) {
                if (link is EmplacementLink.handshaking) {
                    out.add(ConsoleEffect.announce(ConsoleAnnouncement.cameraUnavailable(event.emplacement)))
                }
                next = next.copy(chosenCameras = next.chosenCameras - peer.deviceID)
                next = next.forgetCameraName(peer, event.emplacement)
                next = next.updating(event.emplacement) { it.copy(link = EmplacementLink.empty, health = LinkHealth()) }
                out.add(ConsoleEffect.stopCamera(peer.deviceID))
                out.add(ConsoleEffect.closeRing(event.emplacement))
                out.addAll(republish(next))
            }
        }
        is ConsoleEvent.userChoseLayout -> {
            // An explicit choice supersedes any pending proposal.
            next = next.copy(layout = event.layout, proposal = null)
        }

        is ConsoleEvent.userFocused -> {
            // Any pending proposal is dropped. Leaving focus returns to the
            // layout the displays warrant.
            next = next.copy(
                layout = if (event.emplacement != null) ConsoleLayout.focus(event.emplacement)
                         else ConsoleLayout.wanted(state),
                proposal = null
            )
        }

        is ConsoleEvent.userFeatured -> {
            val shown = state.wallOrder.filter { state.emplacements[it].link.isOccupied }
            val featured = shown.firstOrNull()
            if (featured != null && featured != event.emplacement && event.emplacement in shown) {
                // The featured sensor and the chosen one swap places in the wall order.
                val order = state.wallOrder.toMutableList()
                val i = order.indexOf(featured)
                val j = order.indexOf(event.emplacement)
                order[i] = event.emplacement
                order[j] = featured
                next = next.copy(wallOrder = order)
            }
        }

        is ConsoleEvent.userAcceptedProposal -> {
            state.proposal?.let { next = next.copy(layout = it, proposal = null) }
        }

        is ConsoleEvent.userDismissedProposal -> {
            next = next.copy(proposal = null)
        }

        is ConsoleEvent.userStartedSession -> {
            if (!state.setup.hasStarted) {
                next = next.copy(setup = next.setup.copy(hasStarted = true))
                out.addAll(next.applyDelays())
            }
        }

        is ConsoleEvent.userEndedSession -> {
            if (state.setup.hasStarted) {
                next = next.copy(setup = next.setup.copy(hasStarted = false))
                out.addAll(next.applyDelays())
                // Outside a session the layout follows the displays again.
                next = next.reproposeLayout()
            }
        }
        is ConsoleEvent.userChoseDelay -> {
            val delay = minOf(SessionState.maximumDelay, maxOf(SessionState.minimumDelay, event.delay))
            // Choosing a delay, even the current one, marks it as chosen.
            next = next.copy(setup = next.setup.copy(hasChosenDelay = true))
            if (delay != state.globalDelay) {
                next = next.copy(globalDelay = delay)
                // Only effective delays move. An override is the person's to
                // keep: it must not drift with the default.
                for (id in EmplacementID.allCases) {
                    val e = next.emplacements[id]
                    if (e.delayOverride == null && e.link.isOccupied) {
                        out.add(ConsoleEffect.setDelay(id, next.delay(id)))
                    }
                }
            }
        }

        is ConsoleEvent.userChoseEmplacementDelay -> {
            val override = event.delay?.let { minOf(SessionState.maximumDelay, maxOf(SessionState.minimumDelay, it)) }
            if (override != state.emplacements[event.emplacement].delayOverride) {
                next = next.updating(event.emplacement) { it.copy(delayOverride = override) }
                out.add(ConsoleEffect.setDelay(event.emplacement, next.delay(event.emplacement)))
            }
        }

        is ConsoleEvent.userRenamed -> {
            next = next.updating(event.emplacement) { it.copy(name = event.name) }
        }

        is ConsoleEvent.userChoseMode -> {
            if (event.mode != state.mode) {
                next = next.copy(mode = event.mode)
                // A mode is a different video: every held remote link is told,
                // and the ring is emptied so a stale GOP is never presented. The
                // delay is kept.
                val command = Reconfigure(event.mode)
                for (id in EmplacementID.allCases) {
                    if (next.emplacements[id].link.isHeld) {
                        // Local cameras take no link messages.
                        val peer = next.emplacements[id].link.peer ?: continue
                        if (peer.isLocalCamera) continue
                        out.add(ConsoleEffect.send(id, LinkMessage.reconfigure(command)))
                        out.add(ConsoleEffect.resetStream(id))
                    }
                }
            }
        }

        is ConsoleEvent.userToggledGrid -> {
            next = next.updating(event.emplacement) {
                it.copy(grid = GridSpec(!it.grid.isOn, it.grid.density, it.grid.opacity))
            }
        }

        is ConsoleEvent.userChoseGridDensity -> {
            next = next.updating(event.emplacement) {
                it.copy(grid = GridSpec(it.grid.isOn, event.density, it.grid.opacity))
            }
        }

        is ConsoleEvent.userChoseGridOpacity -> {
            val now = state.emplacements[event.emplacement].grid
            next = next.updating(event.emplacement) {
                it.copy(grid = GridSpec(now.isOn, now.density, event.opacity))
            }
        }

        is ConsoleEvent.userAddedGuide -> {
            next = next.editingGuides(event.emplacement) { it.add(event.guide.snappedToAxes()) }
        }
        is ConsoleEvent.userMovedGuide -> {
            next = next.editingGuides(event.emplacement) { it.move(event.guide, event.a, event.b) }
        }
        is ConsoleEvent.userColouredGuide -> {
            next = next.editingGuides(event.emplacement) { it.setColor(event.guide, event.colorIndex) }
        }
        is ConsoleEvent.userRemovedGuide -> {
            next = next.editingGuides(event.emplacement) { it.remove(event.guide) }
        }
        is ConsoleEvent.userClearedGuides -> {
            next = next.editingGuides(event.emplacement) { it.removeAll() }
        }

        is ConsoleEvent.secondElapsed -> {
            next = next.copy(clock = maxOf(next.clock, event.at))
        }
    }

    return next to out
}

// --- helpers --------------------------------------------------------------

/**
 * Which emplacement a newly admitted sensor takes.
 *
 * A sensor already placed keeps its emplacement.
 */
private fun emplacement(peer: PeerIdentity, preferred: EmplacementID?, state: ConsoleState): EmplacementID? {
    // A peer that reconnects has the same device identity and gets its own slot back.
    state.emplacements.first { it.link.peer?.deviceID == peer.deviceID }?.let { return it }
    // Otherwise an empty emplacement, the preferred one first.
    preferred?.takeIf { state.emplacements[it].link == EmplacementLink.empty }?.let { return it }
    state.emplacements.first { it.link == EmplacementLink.empty }?.let { return it }
    // Failing that, one whose link has lapsed, the preferred one first.
    preferred?.takeIf { !state.emplacements[it].link.isHeld }?.let { return it }
    return state.emplacements.first { !it.link.isHeld }
}

/** Re-advertise, if still discoverable. */
private fun republish(state: ConsoleState): List<ConsoleEffect> =
    if (state.isDiscoverable) listOf(ConsoleEffect.advertise(state.advertisement)) else emptyList()

/**
 * Send the current delay to every occupied emplacement — on either side of a
 * session change.
 */
private fun ConsoleState.applyDelays(): List<ConsoleEffect> =
    EmplacementID.allCases
        .filter { emplacements[it].link.isOccupied }
        .map { ConsoleEffect.setDelay(it, delay(it)) }

/**
 * Bring the sensors into line with what is chosen and what is running.
 */
private fun ConsoleState.syncCameras(out: MutableList<ConsoleEffect>): ConsoleState {
    var next = this
    var changed = false

    val connected = next.cameras.map { it.id }.toSet()

    // A camera that has vanished is marked lost and stopped, as a dropped phone is.
    for (id in EmplacementID.allCases) {
        val peer = next.emplacements[id].link.peer ?: continue
        if (peer.isLocalCamera && next.emplacements[id].link.isHeld && peer.deviceID !in connected) {
            next = next.updating(id) { it.copy(link = EmplacementLink.lost(peer)) }
            out.add(ConsoleEffect.stopCamera(peer.deviceID))
            changed = true
        }
    }

    // Bring up what is chosen but not yet showing.
    for (camera in next.cameras) {
        if (camera.id !in next.chosenCameras) continue
        if (next.emplacement(camera.id)?.let { next.emplacements[it].link.isHeld } == true) continue

        val target = emplacement(camera.peer, null, next) ?: run {
            // No room: the camera is no longer chosen.
            next = next.copy(chosenCameras = next.chosenCameras - camera.id)
            continue
        }
        val profile = next.requestedProfile

        // A name already on the slot is kept; otherwise the camera names it.
        next = next.updating(target) {
            it.copy(
                name = it.name.ifEmpty { camera.name },
                link = EmplacementLink.handshaking(camera.peer),
                health = LinkHealth()
            )
        }
        // A camera reports no rotation, so the slot's is cleared.
        if (next.emplacements[target].rotation != 0L) {
            next = next.updating(target) { it.copy(rotation = 0L) }
            out.add(ConsoleEffect.applyRotation(target, 0L))
        }
        out.add(ConsoleEffect.openRing(target, RingBudget.covering(profile), profile))
        out.add(ConsoleEffect.setDelay(target, next.delay(target)))
        out.add(ConsoleEffect.startCamera(camera.id, target, profile))
        changed = true
    }
    if (!changed) return next

    out.addAll(republish(next))
    return next.reproposeLayout()
}

/**
 * Clear an emplacement's name if it is still the one the camera gave it.
 */
private fun ConsoleState.forgetCameraName(peer: PeerIdentity, id: EmplacementID): ConsoleState {
    // A name given to the slot since is kept.
    if (emplacements[id].name != peer.name) return this
    return updating(id) { it.copy(name = "") }
}

/** The layout the current displays warrant, or null when nothing should be proposed. */
private fun ConsoleState.proposal(): ConsoleLayout? {
    val wanted = ConsoleLayout.wanted(this)
    return if (wanted == layout) null else wanted
}

/** During a session, propose the wanted layout; outside one, adopt it directly. */
private fun ConsoleState.reproposeLayout(): ConsoleState =
    if (setup.hasStarted) copy(proposal = proposal())
    else copy(layout = ConsoleLayout.wanted(this), proposal = null)

/** Edit the guides of one emplacement. */
private fun ConsoleState.editingGuides(
    id: EmplacementID,
    edit: (GuideSet) -> GuideSet
): ConsoleState = updating(id) { it.copy(guides = edit(it.guides)) }

private fun ConsoleState.updating(
    id: EmplacementID,
    transform: (Emplacement) -> Emplacement
): ConsoleState = copy(emplacements = emplacements.updating(id, transform))
