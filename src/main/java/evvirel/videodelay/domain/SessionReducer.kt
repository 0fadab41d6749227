package evvirel.videodelay.domain

/**
 * The session reducer: turns a session event into the next state and the effects to run.
 *
 *  - **Orchestration** — what runs right now; effects are returned separately from the state.
 *  - **State transitions** — changes to the recording state and to the thermal rung.
 *  - **Policy** — when an automatic take may begin, when auto-record disarms, how takes end.
 */
fun reduce(state: SessionState, event: SessionEvent): Pair<SessionState, List<SessionEffect>> {
    var next = state    // replaced by copies, returned with the effects gathered on the side
    val effects = mutableListOf<SessionEffect>()

    // Carries a helper's state forward and collects its effects.
    fun step(s: SessionStep) {
        // Helpers must be handed the current next, never state: step replaces next with their
        // result, so a helper given state would silently undo the changes already made for this
        // event.
        next = s.state
        effects.addAll(s.effects)
    }

    when (event) {
        // MARK: app services → what runs
        SessionEvent.appeared -> when (state.permission) {
            CameraPermission.undetermined -> { effects.add(SessionEffect.requestCameraPermission) }
            CameraPermission.granted -> { effects.addAll(start(next)) }
            CameraPermission.denied -> Unit
        }
        is SessionEvent.permissionResolved -> {
            next = next.copy(permission = event.permission)
            // The camera starts only on a change into granted, so a repeated grant does not start
            // it a second time.
            if (event.permission == CameraPermission.granted &&
                state.permission != CameraPermission.granted && next.hasCamera) {
                effects.addAll(start(next))
            }
        }
        is SessionEvent.userChoseActivity -> if (event.activity != state.activity) {
            next = next.copy(activity = event.activity)
            step(disarm(next, null))
            step(restart(next))
        }
        SessionEvent.userSwitchedCamera -> {
            next = next.copy(camera = state.camera.flipped, zoom = 1.0, lenses = CameraLenses.single)
            // The delay is fitted before restart, so the setDelay emitted by start already carries
            // the capped value.
            next = fitDelay(next, effects)
            step(restart(next))
            // setZoom comes after the restart's effects, so the reset zoom reaches the new
            // pipeline.
            effects.add(SessionEffect.setZoom(1.0))
        }
        is SessionEvent.userChoseDelay -> {
            // The clamp is applied as max then min, so the longest delay wins. With longestDelay
            // below minimumDelay, the result is longestDelay.
            val delay = minOf(state.longestDelay, maxOf(SessionState.minimumDelay, event.delay))
            if (delay != state.requestedDelay) {
                next = next.copy(requestedDelay = delay)
                effects.add(SessionEffect.setDelay(delay))
            }
        }
        is SessionEvent.userChoseQuality -> if (event.quality != state.quality) {
            next = next.copy(quality = event.quality)
            next = fitDelay(next, effects)
            step(restart(next))
        }
        is SessionEvent.userChoseFrameRate -> if (event.rate in FrameRate.delayedChoices &&
            event.rate != state.frameRate) {
            next = next.copy(frameRate = event.rate)
            next = fitDelay(next, effects)
            step(restart(next))
        }
        is SessionEvent.userChoseRecordFrameRate -> if (event.rate != state.recordFrameRate) {
            next = next.copy(recordFrameRate = event.rate)
            if (state.activity == Activity.recording) step(restart(next))
        }
        is SessionEvent.userChoseRecordQuality -> {
            val quality = event.quality
            // This also fires when the record quality is unchanged but differs from the take
            // quality.
            if (quality != state.recordQuality || quality != state.takeQuality) {
                // The record rate is refitted to the new quality in the same change.
                next = next.copy(
                    recordFrameRate = state.filmable(state.recordFrameRate, quality),
                    recordQuality = quality,
                )
                if (state.activity == Activity.recording) step(restart(next))
            }
        }
        // MARK: camera facts → constraints
        is SessionEvent.cameraCapabilities -> if (event.rates != state.cameraRatesByFacing) {
            next = next.copy(cameraRatesByFacing = event.rates.mapValues { (_, rates) -> snapshotRates(rates) })
            next = fitDelay(next, effects)
            // Framing keeps its pipeline; other activities restart when the base profile changes.
            if (state.activity != Activity.framing && next.baseProfile != state.baseProfile) {
                step(restart(next))
            }
        }
        is SessionEvent.userChoseZoom -> {
            val zoom = state.lenses.clamp(event.zoom)
            if (zoom != state.zoom) {
                next = next.copy(zoom = zoom)
                effects.add(SessionEffect.setZoom(zoom))
            }
        }
        is SessionEvent.lensesChanged -> if (event.lenses != state.lenses) {
            next = next.copy(lenses = event.lenses)
            // A lens change clamps the current zoom into the new range. setZoom is sent only when
            // that moves it.
            val zoom = event.lenses.clamp(state.zoom)
            if (zoom != state.zoom) {
                next = next.copy(zoom = zoom)
                effects.add(SessionEffect.setZoom(zoom))
            }
        }
        is SessionEvent.syncSampleAvailable -> if (event.available != state.hasSyncSample) {
            next = next.copy(hasSyncSample = event.available)
        }
        // MARK: the user's intent → a decision → what runs
        SessionEvent.userTappedRecord -> if (state.activity == Activity.framing) {
            effects.add(SessionEffect.announce(Announcement.recordUnavailableInLive))
            effects.add(SessionEffect.haptic(Haptic.warning))
        } else when (state.recording) {
            is RecordingState.running -> {
                // A manual stop ends the take now with no minimum length, so no take is dropped
                // for being short.
                next = next.copy(recording = RecordingState.finishing(state.recording.source))
                effects.add(SessionEffect.endRecording(
                    ClipEnd.now,
                    discardingShorterThan = TickSpan.zero,
                    // Recording mode keeps its take on screen for review; elsewhere the take
                    // goes by its source's library disposition.
                    then = if (state.activity == Activity.recording) {
                        ClipDisposition.review
                    } else {
                        libraryDisposition(state.recording.source)
                    },
                ))
                effects.add(SessionEffect.haptic(Haptic.tick))
            }
            is RecordingState.finishing -> Unit              // already closing
            is RecordingState.reviewing -> Unit              // sheet open — Stop does nothing
            // A new take may start over a saved or failed result, replacing it. When canRecord is
            // false, the tap is ignored without feedback.
            RecordingState.idle, is RecordingState.saved, is RecordingState.failed ->
                if (state.canRecord) {
                    next = next.copy(recording = RecordingState.running(RecordSource.manual))
                    effects.add(SessionEffect.beginRecording(ClipStart.now))
                    effects.add(SessionEffect.haptic(Haptic.tick))
                }
        }
        is SessionEvent.userArmedAutoRecord -> if (event.on != state.autoRecordArmed) {
            if (event.on) {
                // Refused silently when the skeleton cannot be shown.
                if (state.canShowSkeleton) next = next.copy(autoRecordArmed = true)
            } else {
                step(disarm(next, null))
            }
        }
        is SessionEvent.autoRecordOpened -> if (state.canAutoRecord && state.canRecord) {
            when (state.recording) {
                RecordingState.idle, is RecordingState.saved, is RecordingState.failed -> {
                    next = next.copy(recording = RecordingState.running(RecordSource.automatic))
                    // The take starts from the window's opening point rather than now.
                    effects.add(SessionEffect.beginRecording(ClipStart.from(event.from)))
                }
                // Windows inside an open take are absorbed into it; in-transition states are left alone.
                is RecordingState.running, is RecordingState.finishing, is RecordingState.reviewing -> Unit
            }
        }
        is SessionEvent.autoRecordClosed -> if (state.recording == RecordingState.running(RecordSource.automatic)) {
            next = next.copy(recording = RecordingState.finishing(RecordSource.automatic))
            effects.add(SessionEffect.endRecording(
                event.at,
                SessionState.minimumAutomaticTake,
                ClipDisposition.automatic,
            ))
            if (event.reason == ShotCloseReason.tooLong) {
                effects.add(SessionEffect.announce(Announcement.autoRecordTakeTooLong))
            }
        }
        // Only a finishing take is queued; a close in any other state is ignored. clipDiscarded
        // moves a finishing take to idle without queueing it, so no result is expected for it.
        SessionEvent.clipClosed -> when (state.recording) {
            is RecordingState.finishing -> {
                // Its result arrives later; the source waits in line for it.
                next = next.copy(
                    recording = RecordingState.idle,
                    savesInFlight = next.savesInFlight + state.recording.source,
                )
            }
            else -> Unit
        }
        is SessionEvent.clipWritten -> {
            // Results are matched to takes by order, not by identity. While saves are queued, the
            // oldest source is popped. Otherwise the result belongs to the take still shown, and
            // manual is assumed when that take has no source.
            val source = if (state.savesInFlight.isNotEmpty()) {
                // Background saves finish in order: this result belongs to the oldest one.
                val first = next.savesInFlight.first()
                next = next.copy(savesInFlight = next.savesInFlight.drop(1))
                first
            } else {
                state.recording.source ?: RecordSource.manual
            }
            // While a review sheet is open, the save gives no haptic and changes no state; only
            // the queue above is advanced.
            if (!state.recording.isReviewing) {
                effects.add(SessionEffect.haptic(Haptic.success))
                // A result from the queue is shown as saved only when nothing else was queued or
                // the recording can show results now, so a later take is not overwritten.
                if (state.savesInFlight.isEmpty() || state.recording.isIdleForResults) {
                    next = next.copy(recording = RecordingState.saved(event.seconds, event.truncated, source))
                }
            }
        }
        is SessionEvent.clipSaveFailed -> {
            // A failed save also consumes the oldest queued source, keeping later results paired
            // with the right takes.
            if (next.savesInFlight.isNotEmpty()) {
                next = next.copy(savesInFlight = next.savesInFlight.drop(1))
            }
            step(disarm(next, null))
            effects.add(SessionEffect.haptic(Haptic.warning))
            // A failure is shown in place only when the recording can show results; otherwise it
            // is only announced.
            if (state.recording.isIdleForResults) {
                next = next.copy(recording = RecordingState.failed(event.failure), failureDetail = event.detail)
            } else {
                // The result can't be shown in place: announce it instead.
                effects.add(SessionEffect.announce(Announcement.backgroundSaveFailed))
            }
        }
        SessionEvent.clipDiscarded -> if (state.recording.isFinishing) {
            next = next.copy(recording = RecordingState.idle)
        }
        is SessionEvent.clipFailed -> if (!state.recording.isReviewing) {
            next = next.copy(recording = RecordingState.failed(event.failure), failureDetail = event.detail)
            step(disarm(next, null))
            effects.add(SessionEffect.haptic(Haptic.warning))
        }
        SessionEvent.clipResultAcknowledged -> when (state.recording) {
            is RecordingState.saved, is RecordingState.failed -> { next = next.copy(recording = RecordingState.idle) }
            RecordingState.idle, is RecordingState.running, is RecordingState.finishing,
            is RecordingState.reviewing -> Unit
        }
        is SessionEvent.clipReadyForReview -> if (state.recording.isFinishing) {
            step(openReview(event.subject, next))
            effects.add(SessionEffect.haptic(Haptic.success))
        } else if (event.subject.source.isDiscardedOnClose) {
            // No take is waiting for review: a clip discarded on close is dropped now.
            effects.add(SessionEffect.discardReviewedClip(event.subject))
        }
        is SessionEvent.userOpenedClip -> {
            if (!state.recording.isRunning && !state.recording.isFinishing &&
                !state.isReviewing && !state.isSensor()) {
                step(disarm(next, null))
                step(openReview(event.subject, next))
                effects.add(SessionEffect.haptic(Haptic.tick))
            } else if (event.subject.source.isDiscardedOnClose) {
                effects.add(SessionEffect.discardReviewedClip(event.subject))
            }
        }
        SessionEvent.userSavedReviewedClip -> {
            val reviewing = state.recording as? RecordingState.reviewing
            // A save already in progress is not started a second time.
            if (reviewing != null && reviewing.review != ReviewState.saving) {
                next = next.copy(recording = RecordingState.reviewing(reviewing.subject, ReviewState.saving))
                effects.add(SessionEffect.saveReviewedClip(reviewing.subject))
            }
        }
        is SessionEvent.reviewSaveFinished -> {
            val reviewing = state.recording as? RecordingState.reviewing
            // A finished save is ignored unless the sheet is still waiting for a save.
            if (reviewing != null && reviewing.review == ReviewState.saving) {
                val failure = event.failure
                next = next.copy(
                    recording = RecordingState.reviewing(
                        reviewing.subject,
                        if (failure != null) ReviewState.failed(failure) else ReviewState.saved,
                    ),
                )
                effects.add(SessionEffect.haptic(if (failure == null) Haptic.success else Haptic.warning))
            }
        }
        SessionEvent.userDismissedReview -> {
            val reviewing = state.recording as? RecordingState.reviewing
            if (reviewing != null) {
                // The recording goes idle before start(next) is computed, so start sees the review
                // as closed.
                next = next.copy(recording = RecordingState.idle)
                if (reviewing.subject.source.isDiscardedOnClose) {
                    effects.add(SessionEffect.discardReviewedClip(reviewing.subject))
                }
                effects.addAll(start(next))             // film again
            }
        }
        SessionEvent.userDeletedReviewedClip -> {
            val reviewing = state.recording as? RecordingState.reviewing
            // A null take ID means there is no kept take, so nothing is deleted.
            val id = reviewing?.subject?.source?.takeID
            // Only a clip with a kept take can be deleted here, and not while a save is in flight.
            if (reviewing != null && id != null && reviewing.review != ReviewState.saving) {
                next = next.copy(recording = RecordingState.idle)
                effects.add(SessionEffect.deleteKeptTake(id))
                effects.addAll(start(next))             // film again
            }
        }
        // MARK: machine conditions → degradation
        is SessionEvent.thermalChanged -> {
            // Measured against the old level, so the heat disarm happens once, on the crossing
            // into serious, and not on every later report at serious or above.
            val rising = event.level >= ThermalLevel.serious && state.thermal < ThermalLevel.serious
            next = next.copy(thermal = event.level, isLowPower = event.lowPower)
            // Crossing into serious heat disarms auto-record.
            if (rising) step(disarm(next, Announcement.autoRecordDisarmedByHeat))
            // settle runs after the new level is stored, so the ladder sees the current heat.
            step(settle(next))
            if (event.level == ThermalLevel.critical && state.thermal != ThermalLevel.critical) {
                effects.add(SessionEffect.announce(Announcement.thermalCritical))
            }
        }
        SessionEvent.secondElapsed -> {
            next = next.copy(secondsInRung = state.secondsInRung + 1)
            step(settle(next))
        }
        is SessionEvent.foregroundChanged -> if (event.isForeground != state.isForeground) {
            next = next.copy(isForeground = event.isForeground)
            if (event.isForeground) {
                // Coming back to the foreground clears the failure first, because start returns
                // nothing while a failure is set.
                next = next.copy(failure = null)
                if (next.permission == CameraPermission.granted) {
                    effects.addAll(start(next))
                }
            } else {
                // A running take is closed before the pipeline stops.
                step(closeRecording(next))
                effects.add(SessionEffect.stopPipeline)
                effects.add(SessionEffect.holdScreenAwake(false))
            }
        }
        is SessionEvent.cameraLent -> if (event.isLent != state.isCameraLent) {
            next = next.copy(isCameraLent = event.isLent)
            if (event.isLent) {
                step(closeRecording(next))
                effects.add(SessionEffect.stopPipeline)
            } else {
                effects.addAll(start(next))
            }
        }
        // MARK: pipeline facts → checkpoints and terminal states
        is SessionEvent.pipelineFailed -> {
            step(disarm(next, null))
            step(closeRecording(next))
            // The failure is set after the take is closed and no start follows. The pipeline stays
            // down until a restart or a return to the foreground clears it.
            next = next.copy(failure = event.failure)
            effects.add(SessionEffect.stopPipeline)
            effects.add(SessionEffect.holdScreenAwake(false))
        }
        is SessionEvent.attachedToConsole -> if (event.attachment != state.attachment) {
            next = next.copy(attachment = event.attachment)
            // Attaching ends any running take and restarts the pipeline for the new attachment.
            step(disarm(next, null))
            step(closeRecording(next))
            effects.add(SessionEffect.stopPipeline)
            effects.addAll(start(next))
        }
        SessionEvent.detachedFromConsole -> if (state.attachment != null) {
            next = next.copy(attachment = null)
            effects.add(SessionEffect.stopPipeline)
            effects.addAll(start(next))
        }
    }

    // The failure detail is kept only while the recording state shows a failure.
    if (next.recording !is RecordingState.failed) next = next.copy(failureDetail = null)

    return next to effects
}

// MARK: - Orchestration

private fun start(state: SessionState): List<SessionEffect> {
    // Nothing starts without permission and a camera, while a failure is set, or during review.
    if (state.permission != CameraPermission.granted || !state.hasCamera ||
        state.failure != null || state.isReviewing) return emptyList()

    // An attached session sends its feed.
    if (state.attachment != null) return listOf(
        SessionEffect.startSending(state.camera, state.activeProfile),
        SessionEffect.holdScreenAwake(true),
    )

    // The recording activity uses the recording ring budget and sets no delay.
    if (state.activity == Activity.recording) return listOf(
        SessionEffect.startRecordingPipeline(
            state.camera,
            state.activeProfile,
            RingBudget.recording(state.baseProfile),
        ),
        SessionEffect.holdScreenAwake(true),
    )

    return listOf(
        SessionEffect.startPipeline(
            state.mode,
            state.camera,
            state.activeProfile,
            // The ring covers the longest delay the base profile allows under the ring ceiling.
            RingBudget.covering(state.baseProfile, RingBudget.longestDelay(state.baseProfile, state.ringCeiling)),
        ),
        SessionEffect.setDelay(state.requestedDelay),
        SessionEffect.holdScreenAwake(true),
    )
}

/** Moves the degradation rung; the new profile is applied unless sensor mode or a running
 *  recording holds it. */
private fun settle(state: SessionState): SessionStep {
    val rung = DegradationLadder.next(state.rung, state.thermal, state.isLowPower, state.secondsInRung)
    if (rung == state.rung) return SessionStep(state, emptyList())

    // A running recording keeps the frame rate it started with.
    val holdsRate = state.activity == Activity.recording && state.recording.isRunning && rung.dropsFrameRate
    // A rung change resets the time in rung to 0; while the rung is unchanged the seconds keep
    // counting.
    val next = state.copy(rung = rung, secondsInRung = 0)
    // The rung still moves when no profile is applied, so state.rung can run ahead of the profile
    // in use.
    return if (next.isSensor() || holdsRate) SessionStep(next, emptyList())
    else SessionStep(next, listOf(SessionEffect.applyProfile(next.activeProfile)))
}

/** Configuration a running pipeline depends on changed: a running recording closes, then the
 *  pipeline stops and starts again. */
private fun restart(state: SessionState): SessionStep {
    val closing = closeRecording(state)

    // The failure is cleared before start(next) is built for the same reason; sync-sample
    // availability is reset because the new pipeline has reported none yet.
    val next = closing.state.copy(hasSyncSample = false, failure = null)
    return SessionStep(
        state = next,
        effects = closing.effects + SessionEffect.stopPipeline + start(next) +
                SessionEffect.haptic(Haptic.tick),
    )
}

/** Turns auto-record off, ending an automatic take in progress. */
private fun disarm(
    state: SessionState,
    announcing: Announcement?,
): SessionStep {
    // The automatic take is still ended when auto-record is already off, so disarming can never
    // leave one running.
    if (!state.autoRecordArmed && state.take != TakeState.automatic) return SessionStep(state, emptyList())

    var next = state.copy(autoRecordArmed = false)
    val effects = mutableListOf<SessionEffect>()

    // Only a running automatic take is ended; one that is already finishing is left to complete.
    if (next.recording == RecordingState.running(RecordSource.automatic)) {
        next = next.copy(recording = RecordingState.finishing(RecordSource.automatic))
        effects.add(SessionEffect.endRecording(ClipEnd.now, discardingShorterThan = TickSpan.zero, then = ClipDisposition.automatic))
    }
    if (announcing != null) effects.add(SessionEffect.announce(announcing))
    return SessionStep(next, effects)
}

private fun openReview(subject: ReviewSubject, state: SessionState): SessionStep {
    // Review replaces the live preview, so the pipeline stops.
    val next = state.copy(
        hasSyncSample = false,
        recording = RecordingState.reviewing(subject, ReviewState.idle),
    )
    return SessionStep(next, listOf(SessionEffect.stopPipeline, SessionEffect.holdScreenAwake(false)))
}

/**
 * When the running take has no source, manual is assumed for both the finishing state and the
 * disposition.
 */
private fun closeRecording(state: SessionState): SessionStep =
    if (state.recording.isRunning) {
        // The take closes now; its saved (or failed) result arrives later.
        SessionStep(
            state = state.copy(
                recording = RecordingState.finishing(state.recording.source ?: RecordSource.manual),
            ),
            effects = listOf(
                SessionEffect.endRecording(
                    ClipEnd.now,
                    discardingShorterThan = TickSpan.zero,
                    then = libraryDisposition(state.recording.source),
                ),
            ),
        )
    } else SessionStep(state, emptyList())

/** Automatic takes keep the automatic disposition; all others go to the library. */
private fun libraryDisposition(source: RecordSource?): ClipDisposition =
    if (source == RecordSource.automatic) ClipDisposition.automatic else ClipDisposition.library

// MARK: - Policy

/** Caps the requested delay at the longest one the current settings allow. */
private fun fitDelay(next: SessionState, effects: MutableList<SessionEffect>): SessionState {
    // This only lowers the delay, never raises it, and emits setDelay only when the value changes.
    val fitted = next.longestDelay
    if (next.requestedDelay <= fitted) return next
    effects.add(SessionEffect.setDelay(fitted))
    return next.copy(requestedDelay = fitted)
}
