/*
 * Drives the console's reducer by feeding it events and comparing the state and the effects it
 * returns. The first test follows one camera from pairing, through clock sync, to a running
 * session with delays, a lost heartbeat and a code change. The second checks the lockout after
 * repeated pairing failures. Each branch reduces from a state saved in a val, so later checks do
 * not see the effects of earlier branches.
 */
package evvirel.videodelay.domain

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.uuid.Uuid

/** Jobs 13–14: pairing a camera into the console, its throttle, and the wall's delays. */
class ConsoleReducerTest {
    private val console = Uuid.parse("11111111-2222-3333-4444-555555555555")
    private val ana = PeerIdentity(Uuid.parse("aaaaaaaa-0000-0000-0000-000000000001"), DeviceKind.iphone, "Ana")
    private val caps = SensorCapabilities(listOf(CaptureFormat(1280, 720, 30)), listOf(CameraFacing.back))
    private val start = ConsoleState(console, "Salle", PairingCode("1234")!!)
    private val profile = start.requestedProfile
    private val spec = StartSpec(Mode.delayed, profile)
    private val two = EmplacementID.two

    /**
     * The instant `seconds` after Ticks.zero, for the timestamps events carry.
     */
    private fun at(seconds: Long) = Ticks.zero + TickSpan.seconds(seconds.toDouble())
    /**
     * The advertise effect expected when `free` slots are open, with the console's own id, kind
     * and name.
     */
    private fun advertised(free: Long) = ConsoleEffect.advertise(TXTRecord(console, DeviceKind.mac, "Salle", free))

    /**
     * Folds the events through reduce; only the last event's effects are returned, and earlier
     * ones are dropped.
     */
    private fun run(state: ConsoleState, vararg events: ConsoleEvent): Pair<ConsoleState, List<ConsoleEffect>> =
        events.fold(state to emptyList()) { (s, _), event -> reduce(s, event) }

    @Test
    fun aCameraIsPairedStartedAndGivenTheChosenDelay() {
        // Appearing and then turning discoverable ends with a single advertisement of 4 free
        // slots.
        val (shown, advertising) = run(start, ConsoleEvent.appeared, ConsoleEvent.userToggledDiscoverable(true))
        assertEquals(listOf(advertised(4)), advertising)
        // Pairing into place two answers with accept, a ring sized to the profile, a stream reset
        // and the framing delay, then re-advertises with 3 free slots.
        val (paired, admitted) = reduce(shown, ConsoleEvent.peerRequestedPairing(ana, caps, two, at(1)))
        assertEquals(
            listOf(ConsoleEffect.accept(ana, two, spec), ConsoleEffect.openRing(two, RingBudget.covering(profile), profile),
                ConsoleEffect.resetStream(two), ConsoleEffect.setDelay(two, ConsoleState.framingDelay), advertised(3)),
            admitted,
        )
        assertEquals(Emplacement("Ana", EmplacementLink.handshaking(ana)), paired.emplacements[two])

        // The stream starts once the clock offset is known.
        val estimate = ClockEstimate(1_500, 200)
        // The clock estimate moves the link from handshaking to live and records the estimate in
        // its health; only then is start sent.
        val (live, started) = reduce(paired, ConsoleEvent.clockEstimated(two, estimate))
        assertEquals(Emplacement("Ana", EmplacementLink.live(ana), health = LinkHealth(clock = estimate)), live.emplacements[two])
        assertEquals(listOf(ConsoleEffect.applyClockOffset(two, estimate), ConsoleEffect.send(two, LinkMessage.start(spec))), started)

        // The framing delay holds until the session starts; then the chosen one, clamped, and an override.
        val (chosen, _) = reduce(live, ConsoleEvent.userChoseDelay(TickSpan.seconds(0.2)))
        // The chosen 0.2 s is raised to minimumDelay for the global delay, while place two keeps
        // framingDelay until the session starts.
        assertEquals(SessionState.minimumDelay to ConsoleState.framingDelay, chosen.globalDelay to chosen.delay(two))
        // Starting the session applies the clamped global delay; an override of 90 s for place two
        // is brought down to maximumDelay.
        val (running, delays) = reduce(chosen, ConsoleEvent.userStartedSession)
        assertEquals(listOf(ConsoleEffect.setDelay(two, SessionState.minimumDelay)), delays)
        assertEquals(listOf(ConsoleEffect.setDelay(two, SessionState.maximumDelay)),
            reduce(running, ConsoleEvent.userChoseEmplacementDelay(two, TickSpan.seconds(90.0))).second)

        // A lost heartbeat lets the place go; a new code cuts every remote peer.
        assertIs<EmplacementLink.lost>(reduce(running, ConsoleEvent.heartbeatLost(two)).first.emplacements[two].link)
        // A new code closes place two's ring, drops every peer with the auth error, announces the
        // change and advertises 4 free slots again.
        val (cut, dropped) = reduce(running, ConsoleEvent.userRegeneratedCode(PairingCode("9876")!!))
        assertEquals(0, cut.connectedCount)
        assertEquals(
            listOf(ConsoleEffect.closeRing(two), ConsoleEffect.dropAllPeers(LinkErrorCode.auth),
                ConsoleEffect.announce(ConsoleAnnouncement.codeRegenerated), advertised(4)),
            dropped,
        )
    }

    @Test
    fun theFifthFailureInsideAMinuteLocksPairingForAMinute() {
        // The first failure has left the minute by the fifth: no lockout yet.
        val (spread, quiet) = run(reduce(start, ConsoleEvent.userToggledDiscoverable(true)).first,
            *listOf(0L, 20, 40, 50, 61).map { ConsoleEvent.peerAuthFailed(at(it)) }.toTypedArray())
        assertEquals(emptyList(), quiet)
        val (locked, announced) = reduce(spread, ConsoleEvent.peerAuthFailed(at(62)))
        assertEquals(listOf(ConsoleEffect.announce(ConsoleAnnouncement.pairingLocked(at(122)))), announced)
        // At 121 s the lock still holds and the peer is rejected; at 122 s it is admitted into
        // place one and the failure list is cleared.
        assertEquals(listOf(ConsoleEffect.reject(ana, LinkErrorCode.auth)),
            reduce(locked, ConsoleEvent.peerRequestedPairing(ana, caps, null, at(121))).second)
        val (admitted, effects) = reduce(locked, ConsoleEvent.peerRequestedPairing(ana, caps, null, at(122)))
        assertEquals(ConsoleEffect.accept(ana, EmplacementID.one, spec), effects.first())
        assertEquals(emptyList(), admitted.throttle.recentFailures)
    }
}
