/*
 * Turns UI actions, interpreter link events and a timer into ConsoleEvents, and routes each one
 * through the same path: reduce the current state, publish the new state, and hand the resulting
 * effects to the interpreter. When the chosen cameras or the code change, they are also saved. In
 * init, the interpreter's announcements are wired into a separate flow, and its link events are
 * fed back into that same send path. appeared starts a half-second ticker that disappeared
 * cancels. Each tick samples link health, and every second tick also advances the reducer's clock.
 */
package evvirel.videodelay.application

import evvirel.videodelay.domain.ConsoleAnnouncement
import evvirel.videodelay.domain.ConsoleEvent
import evvirel.videodelay.domain.ConsoleLayout
import evvirel.videodelay.domain.ConsoleSettingsRepository
import evvirel.videodelay.domain.ConsoleState
import evvirel.videodelay.domain.EmplacementID
import evvirel.videodelay.domain.GridSpec
import evvirel.videodelay.domain.Guide
import evvirel.videodelay.domain.Mode
import evvirel.videodelay.domain.NormalizedPoint
import evvirel.videodelay.domain.PairingCode
import evvirel.videodelay.domain.PairingPayload
import evvirel.videodelay.domain.StoredConsoleSettings
import evvirel.videodelay.domain.TickSpan
import evvirel.videodelay.domain.Ticks
import evvirel.videodelay.domain.reduce

import java.security.SecureRandom

import kotlin.random.Random
import kotlin.random.asKotlinRandom
import kotlin.time.Duration.Companion.milliseconds
import kotlin.uuid.Uuid

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** The console's facade, built around its one brain.
 * Folds every happening through [reduce], hands the resulting effects to the
 * interpreter, and hosts the ticker that drives the brain's beat and health. */
@OptIn(kotlin.time.ExperimentalTime::class)
class ConsoleFacade(
    state: ConsoleState,
    private val interpreter: ConsoleEffectInterpreter,
    private val clock: () -> Ticks,
    private val scope: CoroutineScope,
    private val random: Random = SecureRandom().asKotlinRandom(),
    private val settings: ConsoleSettingsRepository? = null,
) {
    val stateFlow: StateFlow<ConsoleState>
    /**
     * Declared after stateFlow, but Kotlin runs initializers and init blocks in source order, so
     * this is filled before init reads it. This is the only writable copy of the state; every
     * change goes through send.
     */
    private val mutableState = MutableStateFlow(state)

    val announcementFlow: StateFlow<ConsoleAnnouncement?>
    /**
     * Null means no announcement is showing. It is set by the interpreter through show and cleared
     * only by dismissAnnouncement, without passing through reduce.
     */
    private val mutableAnnouncement = MutableStateFlow<ConsoleAnnouncement?>(null)

    val state: ConsoleState get() = stateFlow.value
    val announcement: ConsoleAnnouncement? get() = announcementFlow.value

    private var ticker: Job? = null

    init {
        stateFlow = mutableState.asStateFlow()
        announcementFlow = mutableAnnouncement.asStateFlow()
        // Lets effects performed by the interpreter raise announcements without going through the
        // reducer.
        interpreter.announce = { show(it) }
        // Link events from the interpreter are launched as tasks on scope, so they re-enter send
        // the same way user actions do.
        interpreter.onLinkEvent { ev -> scope.task { send(ev) } }
    }

    // ---- Lifecycle ----

    fun appeared() {
        send(ConsoleEvent.appeared)
        startTicking()
    }

    fun disappeared() {
        ticker?.cancel()
        ticker = null
        send(ConsoleEvent.disappeared)
    }

    // ---- User actions ----

    fun setDiscoverable(on: Boolean) { send(ConsoleEvent.userToggledDiscoverable(on)) }

    fun regenerateCode() {
        // nextLong(0, 10000) draws from 0 to 9999. PairingCode may return null for a draw, in
        // which case nothing is sent and the code stays unchanged.
        val code = PairingCode(random.nextLong(0L, 10000L)) ?: return
        send(ConsoleEvent.userRegeneratedCode(code))
        // Regenerating a live code refreshes what it encodes.
        if (state.isDiscoverable) send(ConsoleEvent.userToggledDiscoverable(true))
    }

    fun disconnect(emplacement: EmplacementID) { send(ConsoleEvent.userDisconnected(emplacement)) }
    fun setCamera(camera: Uuid, shown: Boolean) { send(ConsoleEvent.userToggledCamera(camera, shown)) }
    fun rename(emplacement: EmplacementID, name: String) { send(ConsoleEvent.userRenamed(emplacement, name)) }

    fun setDelay(delay: TickSpan) { send(ConsoleEvent.userChoseDelay(delay)) }
    /** Push the delay later (+) or earlier (-) by [seconds]. */
    fun nudgeDelay(seconds: Double) {
        // The nudge is relative to the current global delay. For example, a 3 s delay nudged by
        // -0.5 sends userChoseDelay(2.5 s). Any bounds are left to the reducer.
        send(ConsoleEvent.userChoseDelay(state.globalDelay + TickSpan.seconds(seconds)))
    }

    // ---- Per-emplacement ----

    fun setDelay(delay: TickSpan?, emplacement: EmplacementID) {
        // A null delay is passed to the reducer unchanged.
        send(ConsoleEvent.userChoseEmplacementDelay(emplacement, delay))
    }

    /** Toggle the live grid overlay on this emplacement's feed. */
    fun toggleGrid(emplacement: EmplacementID) {
        send(ConsoleEvent.userToggledGrid(emplacement))
    }

    fun setGridDensity(density: GridSpec.Density, emplacement: EmplacementID) {
        send(ConsoleEvent.userChoseGridDensity(emplacement, density))
    }

    fun setGridOpacity(opacity: Double, emplacement: EmplacementID) {
        send(ConsoleEvent.userChoseGridOpacity(emplacement, opacity))
    }

    fun addGuide(guide: Guide, emplacement: EmplacementID) {
        send(ConsoleEvent.userAddedGuide(emplacement, guide))
    }

    fun moveGuide(guide: Uuid, a: NormalizedPoint, b: NormalizedPoint, emplacement: EmplacementID) {
        send(ConsoleEvent.userMovedGuide(emplacement, guide, a, b))
    }

    fun setGuideColor(guide: Uuid, index: Long, emplacement: EmplacementID) {
        send(ConsoleEvent.userColouredGuide(emplacement, guide, index))
    }

    fun removeGuide(guide: Uuid, emplacement: EmplacementID) {
        send(ConsoleEvent.userRemovedGuide(emplacement, guide))
    }

    fun clearGuides(emplacement: EmplacementID) {
        send(ConsoleEvent.userClearedGuides(emplacement))
    }

    fun setMode(mode: Mode) { send(ConsoleEvent.userChoseMode(mode)) }
    fun toggleMode() {
        // Only live goes to delayed. Every other mode goes to live.
        val next = if (state.mode == Mode.live) Mode.delayed else Mode.live
        send(ConsoleEvent.userChoseMode(next))
    }

    fun choose(layout: ConsoleLayout) { send(ConsoleEvent.userChoseLayout(layout)) }
    fun focus(emplacement: EmplacementID?) { send(ConsoleEvent.userFocused(emplacement)) }
    fun feature(emplacement: EmplacementID) { send(ConsoleEvent.userFeatured(emplacement)) }
    fun acceptProposal() { send(ConsoleEvent.userAcceptedProposal) }
    fun startSession() { send(ConsoleEvent.userStartedSession) }
    fun endSession() { send(ConsoleEvent.userEndedSession) }
    fun dismissProposal() { send(ConsoleEvent.userDismissedProposal) }
    fun dismissAnnouncement() { mutableAnnouncement.value = null }

    /** What the picture frame encodes right now: the open code + your
     * address + a free keyhole ([EmplacementID] order), or null if the
     * console isn't discoverable, the strip's full or the address isn't ready yet. */
    val pairingPayload: PairingPayload?
        get() {
            val s = state
            if (!s.isDiscoverable) return null
            // The first emplacement in allCases order whose link is not held is the free one. If
            // every link is held, there is no payload.
            val free = EmplacementID.allCases.firstOrNull { !s.emplacements[it].link.isHeld }
                ?: return null
            // Still null until the interpreter has a resolved service.
            val service = interpreter.resolvedService() ?: return null
            return PairingPayload(s.code, service, free)
        }

    // ---- Internals ----

    private fun send(event: ConsoleEvent) {
        // Reduce reads the state before it is replaced. previous still equals that same value
        // here, because nothing is written until the next line.
        val (next, effects) = reduce(state, event)
        val previous = state
        mutableState.value = next
        // The new state is published before the effects run, and the interpreter is given that
        // same next state.
        interpreter.perform(effects, next)
        // The console's memory: the chosen cameras and the code are saved
        // whenever they change.
        if (next.chosenCameras != previous.chosenCameras || next.code != previous.code) {
            // With no repository, nothing is persisted. Events that leave both cameras and code
            // unchanged trigger no write.
            settings?.save(
                StoredConsoleSettings(cameras = next.chosenCameras, code = next.code),
            )
        }
    }

    private fun show(announcement: ConsoleAnnouncement) {
        mutableAnnouncement.value = announcement
    }

    /** Every half second: sample the health of each held link. Every
     * second: tell the brain the clock moved. */
    private fun startTicking() {
        // Cancelling any running ticker first keeps a repeated appeared from running two loops
        // that would double health samples and beats.
        ticker?.cancel()
        ticker = scope.launch {
            var half = 0
            while (isActive) {
                delay(500.milliseconds)
                if (!isActive) break
                half += 1
                pullHealth()
                // half counts half-second ticks. At half 1, only health is sampled. At half 2,
                // health is sampled and a beat follows, so beats come once per second.
                if (half % 2 == 0) beat()
            }
        }
    }

    private fun beat() {
        // One clock reading is used for both the interpreter tick and the secondElapsed event, so
        // both see the same instant.
        val now = clock()
        interpreter.tick(now)
        send(ConsoleEvent.secondElapsed(now))
    }

    private fun pullHealth() {
        for (id in EmplacementID.allCases) {
            // state is re-read on every pass because each healthSampled send replaces it. The held
            // check therefore sees the latest links.
            if (state.emplacements[id].link.isHeld) {
                send(ConsoleEvent.healthSampled(id, interpreter.health(id, state)))
            }
        }
    }
}
