package evvirel.videodelay.domain

import kotlin.uuid.Uuid

// Attempts allowed before giving up on a console that never attached. A sensor that attached at least
// once keeps retrying.
private val blindAttempts = 5L

/** What the sensor does about each event is decided here, once. */
fun reduce(state: SensorState, event: SensorEvent): Pair<SensorState, List<SensorEffect>> {
    var st = state
    val fx = mutableListOf<SensorEffect>()

    when (event) {
        SensorEvent.appeared -> Unit
        SensorEvent.disappeared -> run {
            val (s, f) = teardown(st, null); st = s; fx.addAll(f)
        }

        is SensorEvent.foregroundChanged -> if (!event.isForeground) {
            // Going to the background ends the link outright; on resume the user reconnects by hand.
            val wasEngaged = st.phase.isEngaged
            // Read before the teardown, which sets the phase to off.
            val torn = teardown(st, null); st = torn.first; fx.addAll(torn.second)
            if (wasEngaged) fx.add(SensorEffect.announce(SensorAnnouncement.backgroundEndsTheLink))
        }

        SensorEvent.userOpenedPicker -> if (!st.phase.isEngaged) {
            // The list is emptied so consoles from an earlier browse do not reappear.
            st = st.copy(phase = SensorPhase.looking, consoles = listOf())
            fx.add(SensorEffect.browse(true))
        }

        SensorEvent.userClosedPicker -> {
            fx.add(SensorEffect.browse(false))
            // While a link is engaged, closing the picker only stops browsing and leaves the phase
            // as it is.
            if (!st.phase.isEngaged) st = st.copy(phase = SensorPhase.off)
        }

        is SensorEvent.consolesChanged -> st = st.copy(consoles = event.consoles.toList())

        // Picking a console from the list and scanning an invitation both join through the same path.
        is SensorEvent.userChoseConsole -> {
            val r = join(st, event.consoleID, event.code); st = r.first; fx.addAll(r.second)
        }

        is SensorEvent.scanned -> {
            val r = join(st, event.consoleID, event.payload.code); st = r.first; fx.addAll(r.second)
        }

        is SensorEvent.welcomed -> when (st.phase) {
            is SensorPhase.joining -> {
                // The welcome carries the whole attachment; hand it over once.
                val a = event.attachment
                st = st.copy(
                    phase = SensorPhase.attached(a),
                    attempts = 0L,
                    hasAttached = true,
                    reconnectTarget = a.consoleID,
                )
                fx.add(SensorEffect.browse(false))
                fx.add(SensorEffect.attach(a))
                fx.add(SensorEffect.reportStatus)
                fx.add(SensorEffect.announce(SensorAnnouncement.attached(a.emplacement)))
                fx.add(SensorEffect.haptic(Haptic.success))
            }
            // A welcome we did not ask for: disconnect unless a link is already engaged.
            else -> if (!st.phase.isEngaged) fx.add(SensorEffect.disconnect(null))
        }

        is SensorEvent.refused -> {
            val torn = teardown(st, null); st = torn.first; fx.addAll(torn.second)
            // This overrides the off phase that teardown set. The target was cleared, so later
            // drops will not redial.
            st = st.copy(phase = SensorPhase.refused(event.code))
            fx.add(SensorEffect.announce(SensorAnnouncement.refused(event.code)))
            fx.add(SensorEffect.haptic(Haptic.warning))
        }

        SensorEvent.linkDropped -> {
            val target = st.reconnectTarget
            val code = st.code
            // A drop while not engaged, or without a target or code, changes nothing.
            if (st.phase.isEngaged && target != null && code != null) {
                val attempt = st.attempts + 1
                // The attempt counter starts at 1 here. With a limit of 5, the sixth drop before
                // any welcome gives up. A welcome resets the count to 0.
                if (!st.hasAttached && attempt > blindAttempts) {
                    // Never attached: presume the code is wrong rather than the distance, and stop.
                    st = st.copy(phase = SensorPhase.refused(LinkErrorCode.auth), attempts = 0L, reconnectTarget = null)
                    fx.add(SensorEffect.disconnect(null))
                    fx.add(SensorEffect.announce(SensorAnnouncement.refused(LinkErrorCode.auth)))
                    fx.add(SensorEffect.haptic(Haptic.warning))
                } else {
                    // Back off, then dial the same console again.
                    if (st.phase.isAttached) fx.add(SensorEffect.detach)
                    st = st.copy(
                        phase = SensorPhase.waiting(until = st.clock + ReconnectSchedule.delay(attempt)),
                        attempts = attempt,
                        reconnectTarget = target,
                    )
                    fx.add(SensorEffect.browse(true))
                    fx.add(SensorEffect.announce(SensorAnnouncement.reconnecting(attempt)))
                }
            }
        }

        // The join remains attached; only its spec is replaced.
        is SensorEvent.reconfigured -> {
            val cur = st.attachment
            // An identical spec produces no new attach effect.
            if (cur != null && cur.spec != event.spec) {
                val a = SensorAttachment(
                    consoleID = cur.consoleID,
                    consoleName = cur.consoleName,
                    emplacement = cur.emplacement,
                    emplacementName = cur.emplacementName,
                    spec = event.spec,
                )
                st = st.copy(phase = SensorPhase.attached(a))
                fx.add(SensorEffect.attach(a))
            }
        }

        SensorEvent.consoleEnded -> {
            val torn = teardown(st, null); st = torn.first; fx.addAll(torn.second)
            fx.add(SensorEffect.announce(SensorAnnouncement.detached))
        }

        SensorEvent.userDisconnected -> {
            val torn = teardown(st, LinkMessage.stop); st = torn.first; fx.addAll(torn.second)
            fx.add(SensorEffect.announce(SensorAnnouncement.detached))
            fx.add(SensorEffect.haptic(Haptic.tick))
        }

        is SensorEvent.healthSampled -> st = st.copy(health = event.health)

        // Quantise to quarter turns, and report only a real change.
        is SensorEvent.rotationChanged -> {
            val snapped = quarterTurn(event.degrees)
            // The rotation is stored even when detached, but it is reported only while attached.
            if (snapped != st.rotation) {
                st = st.copy(rotation = snapped)
                if (st.phase.isAttached) fx.add(SensorEffect.reportStatus)
            }
        }

        // Advance the clock, and dial again once the backoff has passed.
        is SensorEvent.secondElapsed -> {
            // maxOf keeps the clock from running backwards, so a late or out-of-order tick cannot
            // push a backoff deadline further away.
            st = st.copy(clock = maxOf(st.clock, event.at))
            val cur = st.phase
            val target = st.reconnectTarget
            val code = st.code
            // Only a waiting phase whose deadline has been reached dials again. It also needs both
            // a target and a code, so a teardown, which clears the target, stops any further
            // dialling.
            if (cur is SensorPhase.waiting && st.clock >= cur.until && target != null && code != null) {
                st = st.copy(phase = SensorPhase.joining(target))
                fx.add(SensorEffect.connect(target, code))
            }
        }
    }
    return st to fx
}

/**
 * Start joining a console chosen from the picker or from a scanned invitation.
 */
private fun join(state: SensorState, consoleID: Uuid, code: PairingCode): Pair<SensorState, List<SensorEffect>> {
    // Returns the state unchanged with no effects.
    if (state.phase.isAttached) return state to emptyList()   // never steal the live session.
    val next = state.copy(
        phase = SensorPhase.joining(consoleID),
        code = code,
        attempts = 0L,
        hasAttached = if (state.reconnectTarget == consoleID) state.hasAttached else false,
        reconnectTarget = consoleID,
    )
    return next to listOf(SensorEffect.connect(consoleID, code))
}

/** Drop everything to idle. */
private fun teardown(state: SensorState, goodbye: LinkMessage?): Pair<SensorState, List<SensorEffect>> {
    val fx = mutableListOf<SensorEffect>()
    val engaged = state.phase.isEngaged
    val attached = state.phase.isAttached
    // The goodbye is sent only if a link was engaged. Disconnect is always emitted before detach.
    if (engaged) fx.add(SensorEffect.disconnect(goodbye))
    if (attached) fx.add(SensorEffect.detach)
    fx.add(SensorEffect.browse(false))
    // The code, rotation and clock survive a teardown. hasAttached is reset, so the next join is
    // treated as blind.
    val st = state.copy(
        phase = SensorPhase.off,
        consoles = listOf(),
        attempts = 0L,
        hasAttached = false,
        reconnectTarget = null,
        health = LinkHealth(),
    )
    return st to fx
}

/**
 * The quarter turn, 0, 90, 180, or 270, at or below an orientation in degrees. Negatives wrap first.
 */
private fun quarterTurn(degrees: Long): Long {
    // Both modulos wrap negatives into 0 to 359 before the division floors to a quarter. For
    // example, -30 gives 330 and then 270, and 359 gives 270.
    val turns = (((degrees % 360) + 360) % 360) / 90
    return (turns % 4) * 90
}
