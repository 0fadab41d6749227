package evvirel.videodelay.application

import evvirel.videodelay.domain.Activity
import evvirel.videodelay.domain.Announcement
import evvirel.videodelay.domain.CameraFacing
import evvirel.videodelay.domain.CameraLenses
import evvirel.videodelay.domain.CameraPermission
import evvirel.videodelay.domain.CameraPermissionPort
import evvirel.videodelay.domain.CaptureProfile
import evvirel.videodelay.domain.ClipEnd
import evvirel.videodelay.domain.FrameRate
import evvirel.videodelay.domain.PipelineFailure
import evvirel.videodelay.domain.ReviewSubject
import evvirel.videodelay.domain.RingBudget
import evvirel.videodelay.domain.SensorAttachment
import evvirel.videodelay.domain.SessionEvent
import evvirel.videodelay.domain.SessionState
import evvirel.videodelay.domain.ShotCloseReason
import evvirel.videodelay.domain.StoredSettings
import evvirel.videodelay.domain.TakeState
import evvirel.videodelay.domain.ThermalLevel
import evvirel.videodelay.domain.ThermalPort
import evvirel.videodelay.domain.TickSpan
import evvirel.videodelay.domain.Ticks
import evvirel.videodelay.domain.VideoQuality
import evvirel.videodelay.domain.reduce

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Where camera and thermal events enter the pure core, and the single place that drives the
 * screen's slow-changing [state] plus transient [announcement].
 */
class CaptureFacade(
    private val settings: SettingsStore,
    private val thermal: ThermalPort,
    permissions: CameraPermissionPort,
    private val interpreter: EffectInterpreter,
    private val scope: CoroutineScope,
    ringCeiling: Long = RingBudget.byteCeiling,
) {
    /**
     * The reducer's latest output and the authority for every read in this class; `_state` can lag
     * behind it when a change isn't visible on screen.
     */
    private var current: SessionState
    private val _state: MutableStateFlow<SessionState>
    val stateFlow: StateFlow<SessionState>

    private val _announcement = MutableStateFlow<Announcement?>(null)
    val announcementFlow: StateFlow<Announcement?> = _announcement.asStateFlow()

    private var ticker: Job? = null
    private var hasAppeared = false

    init {
        // Restore what we remember, then clamp the restored delay to what the ring can actually hold.
        val stored = settings.settings
        // Clamp the restored delay so it never exceeds what the ring can hold. The budget uses the
        // stored frame rate capped at fps60.
        val restoredDelay = TickSpan.seconds(stored.delaySeconds).coerceAtMost(
            RingBudget.longestDelay(CaptureProfile(stored.quality, minOf(stored.frameRate, FrameRate.fps60)), ringCeiling),
        )
        val initial = SessionState(
            requestedDelay = restoredDelay,
            quality = stored.quality,
            frameRate = stored.frameRate,
            recordQuality = stored.recordQuality,
            permission = permissions.current(),
            thermal = thermal.level,
            isLowPower = thermal.isLowPower,
            ringCeiling = ringCeiling,
        )
        current = initial
        _state = MutableStateFlow(initial)
        stateFlow = _state.asStateFlow()

        // Effects performed by the interpreter can feed events back through `send`, so this call
        // can re-enter `send` while one is already running.
        interpreter.feedback = { send(it) }
        interpreter.announce = { show(it) }

        // Thermal changes are not sent directly from the callback. They are queued with
        // `scope.task`.
        thermal.observe { level, lowPower ->
            scope.task { send(SessionEvent.thermalChanged(level, lowPower)) }
        }
    }

    /** Current slow-changing snapshot. */
    val state: SessionState get() = _state.value
    val announcement: Announcement? get() = _announcement.value

    // MARK: - Lifecycle

    fun appeared() {
        hasAppeared = true
        send(SessionEvent.appeared)
        // The ticker only runs while the screen has appeared and the session is in the foreground.
        if (current.isForeground) startTicking()
    }

    fun disappeared() {
        // Clearing this stops `foregroundChanged(true)` from restarting the ticker while the
        // screen is gone.
        hasAppeared = false
        stopTicking()
    }

    // MARK: - User intent

    fun setActivity(activity: Activity) = send(SessionEvent.userChoseActivity(activity))

    fun switchCamera() = send(SessionEvent.userSwitchedCamera)

    /** Live feedback while dragging — no persisted commit. */
    fun moveDelay(delay: TickSpan) = send(SessionEvent.userChoseDelay(delay))

    /** User finished dragging — persist so the next launch remembers. */
    fun commitDelay() {
        // Persists the reducer's stored value, not the dragged argument, so any clamping the
        // reducer applied is what the next launch restores.
        settings.update { it.copy(delaySeconds = current.requestedDelay.seconds) }
    }

    /** One-shot commit: move, then persist. */
    fun setDelay(delay: TickSpan) {
        moveDelay(delay)
        commitDelay()
    }

    /** The committed (persistable) requested delay. */
    val settledDelay: TickSpan get() = current.requestedDelay

    fun setQuality(quality: VideoQuality) {
        send(SessionEvent.userChoseQuality(quality))
        // Persist `current.quality` after reducing, so a rejected or adjusted choice is never
        // written to settings.
        settings.update { it.copy(quality = current.quality) }
    }

    fun setFrameRate(rate: FrameRate) {
        send(SessionEvent.userChoseFrameRate(rate))
        settings.update { it.copy(frameRate = current.frameRate) }
    }

    /**
     * Unlike record quality, the record frame rate is not persisted here.
     */
    fun setRecordFrameRate(rate: FrameRate) = send(SessionEvent.userChoseRecordFrameRate(rate))
    fun setRecordQuality(quality: VideoQuality) {
        send(SessionEvent.userChoseRecordQuality(quality))
        settings.update { it.copy(recordQuality = current.recordQuality) }
    }
    fun setZoom(zoom: Double) = send(SessionEvent.userChoseZoom(zoom))

    // MARK: - System facts

    fun lensesChanged(lenses: CameraLenses) {
        scope.task { send(SessionEvent.lensesChanged(lenses)) }
    }

    fun cameraCapabilities(rates: Map<CameraFacing, Map<VideoQuality, Set<FrameRate>>>) =
        send(SessionEvent.cameraCapabilities(rates))

    fun syncSampleAvailable(available: Boolean) = send(SessionEvent.syncSampleAvailable(available))

    /** The user tapped Save on the reviewed clip. */
    fun savedReviewedClip() = send(SessionEvent.userSavedReviewedClip)

    /** A reviewed clip was closed without a deliberate action. */
    fun dismissedReview() = send(SessionEvent.userDismissedReview)

    /** The user deleted the reviewed clip. */
    fun deletedReviewedClip() = send(SessionEvent.userDeletedReviewedClip)

    /** A clip was opened for review. */
    fun openedClip(subject: ReviewSubject) = send(SessionEvent.userOpenedClip(subject))

    /** The user armed/disarmed automation. */
    fun armAutoRecord(on: Boolean) = send(SessionEvent.userArmedAutoRecord(on))

    /** Automatic recording opened a take. */
    fun autoRecordOpened(from: Ticks) = send(SessionEvent.autoRecordOpened(from))

    /** Automatic recording closed the open take. */
    fun autoRecordClosed(reason: ShotCloseReason, at: ClipEnd) =
        send(SessionEvent.autoRecordClosed(reason, at))

    /** The current take. */
    val take: TakeState get() = current.take

    /** Manual Record / Stop tap. */
    fun record() = send(SessionEvent.userTappedRecord)

    /** The screen has taken note of the clip result. */
    fun acknowledgeClipResult() = send(SessionEvent.clipResultAcknowledged)

    fun foregroundChanged(isForeground: Boolean) {
        send(SessionEvent.foregroundChanged(isForeground))
        // Going to the foreground without having appeared leaves the ticker untouched. Going to
        // the background always stops it.
        if (isForeground && hasAppeared) startTicking() else if (!isForeground) stopTicking()
    }

    fun cameraLent(isLent: Boolean) = send(SessionEvent.cameraLent(isLent))

    fun attachedToConsole(attachment: SensorAttachment?) =
        send(if (attachment != null) SessionEvent.attachedToConsole(attachment) else SessionEvent.detachedFromConsole)

    fun pipelineFailed(failure: PipelineFailure) {
        scope.task { send(SessionEvent.pipelineFailed(failure)) }
    }

    fun permissionChanged(permission: CameraPermission) =
        send(SessionEvent.permissionResolved(permission))

    // MARK: - Internals

    internal fun send(event: SessionEvent) {
        // `current` advances on every event, even when nothing is published.
        val (next, effects) = reduce(current, event)
        current = next
        // Publish only when something visible on screen changed, so invisible changes
        // don't invalidate the view.
        if (!next.looksSameOnScreen(state)) _state.value = next
        // Effects run after `current` is updated, so events they feed back reduce against the new
        // state.
        interpreter.perform(effects)
    }

    private fun show(announcement: Announcement) {
        _announcement.value = announcement
        // Each announcement is cleared about 3 seconds after it is shown, unless a newer one has
        // replaced it.
        scope.launch {
            kotlinx.coroutines.delay(3.seconds)
            // Clear only if no newer announcement replaced this one meanwhile.
            if (this@CaptureFacade.announcement === announcement) _announcement.value = null
        }
    }

    private fun startTicking() {
        // Calling this again while a ticker is running does nothing, so there is at most one
        // ticker and one `secondElapsed` per interval.
        if (ticker != null) return
        ticker = scope.launch {
            while (isActive) {
                kotlinx.coroutines.delay(1.seconds)
                if (!isActive) break
                // `delay` waits at least one second, so ticks can drift later than wall-clock
                // seconds.
                send(SessionEvent.secondElapsed)
            }
        }
    }

    private fun stopTicking() {
        ticker?.cancel()
        // Reset to null so the next `startTicking` launches a fresh job.
        ticker = null
    }
}
