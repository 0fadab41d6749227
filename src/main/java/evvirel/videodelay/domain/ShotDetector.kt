package evvirel.videodelay.domain

/**
 * Gesture state machine for automatic shot takes.  The dwell and gap
 * constants are fixed; per-model tuning comes from `PoseModelProfile`.
 */
object ShotDetector {
    val openDwell: TickSpan = TickSpan.seconds(0.3)
    val closeDwell: TickSpan = TickSpan.seconds(0.7)
    val maximumTake: TickSpan = TickSpan.seconds(60.0)
    val lostBudget: TickSpan = TickSpan.seconds(2.0)
    val gap: TickSpan = TickSpan.seconds(1.0)
    val maximumStep: TickSpan get() = DropPolicy.catchUpThreshold

    /**
     * Advances the machine by one settled sample.  A step of zero or less,
     * or more than [maximumStep], is read as the clock having jumped: the
     * machine cools down and, in an automatic take, closes now rather than
     * measuring a dwell across the discontinuity.
     */
    fun advance(
        shot: ShotState,
        sample: PoseSample,
        take: TakeState,
        profile: PoseModelProfile,
    ): Pair<ShotState, ShotCommand?> {
        val now = sample.at
        val lastAt = shot.lastAt
        if (lastAt != null) {
            val step = now - lastAt
            if (step <= TickSpan.zero || step > maximumStep) return interrupt(take, now)
        }
        return when (val phase = shot.phase) {
            is ShotState.Phase.idle ->
                idle(phase.raisedSince, sample, take, profile)
            is ShotState.Phase.recording ->
                recording(phase.openedAt, phase.drawn, phase.downSince, phase.lostSince,
                    sample, take, profile)
            is ShotState.Phase.cooling ->
                cooling(phase.until, phase.rested, sample, profile)
        }
    }

    private fun idle(
        raisedSince: Ticks?,
        sample: PoseSample,
        take: TakeState,
        profile: PoseModelProfile,
    ): Pair<ShotState, ShotCommand?> {
        val now = sample.at
        // A take that is already running: a manual one leaves the recognizer
        // idle; an automatic one is closed and the machine cools down.
        if (take == TakeState.manual) {
            return ShotState(ShotState.Phase.idle(null), now) to null
        }
        if (take == TakeState.automatic) {
            return ShotState(ShotState.Phase.cooling(now + gap, rested = false), now) to
                ShotCommand.close(ShotCloseReason.clockJumped, ClipEnd.now)
        }
        val pose = sample.pose ?: return ShotState(ShotState.Phase.idle(null), now) to null
        val reading = ShotFeatures.reading(pose, profile)
        if (reading == null || !reading.readable) {
            // Unreadable torso: it cannot arm the recognizer, and one already
            // holding keeps its dwell.
            return ShotState(ShotState.Phase.idle(raisedSince), now) to null
        }
        if (!reading.raised) return ShotState(ShotState.Phase.idle(null), now) to null
        val since = raisedSince ?: now
        return if (now - since < openDwell) {
            ShotState(ShotState.Phase.idle(since), now) to null
        } else {
            ShotState(
                ShotState.Phase.recording(now, drawn = reading.anchored, downSince = null, lostSince = null),
                now,
            ) to ShotCommand.open(since)
        }
    }

    private fun recording(
        openedAt: Ticks,
        wasDrawn: Boolean,
        downSince: Ticks?,
        lostSince: Ticks?,
        sample: PoseSample,
        take: TakeState,
        profile: PoseModelProfile,
    ): Pair<ShotState, ShotCommand?> {
        val now = sample.at
        // The take left automatic mode: stop deciding and emit no close.
        if (take != TakeState.automatic) {
            return ShotState(ShotState.Phase.cooling(now + gap, rested = false), now) to null
        }
        // The runaway guard: a take that lasts maximumTake closes whatever
        // the stance.
        if (now - openedAt >= maximumTake) {
            return ShotState(ShotState.Phase.cooling(now + gap, rested = false), now) to
                ShotCommand.close(ShotCloseReason.tooLong, ClipEnd.now)
        }
        val pose = sample.pose
        if (pose == null) {
            val since = lostSince ?: now
            return if (now - since >= lostBudget) {
                ShotState(ShotState.Phase.cooling(now + gap, rested = true), now) to
                    ShotCommand.close(ShotCloseReason.archerLost, ClipEnd.at(since))
            } else {
                ShotState(ShotState.Phase.recording(openedAt, wasDrawn, downSince, since), now) to null
            }
        }
        val reading = ShotFeatures.reading(pose, profile)
        if (reading == null || !reading.readable) {
            return ShotState(
                ShotState.Phase.recording(openedAt, wasDrawn, downSince, lostSince),
                now,
            ) to null
        }
        // Once the draw has touched the anchor, lowering ends the take;
        // before that, dropping out of the raise does.
        val drawn = wasDrawn || reading.anchored
        val ending = if (drawn) reading.lowered else !reading.raised
        if (!ending) {
            return ShotState(
                ShotState.Phase.recording(
                    openedAt,
                    drawn = drawn,
                    downSince = null,
                    lostSince = null,
                ),
                now,
            ) to null
        }
        val since = downSince ?: now
        return if (now - since < closeDwell) {
            ShotState(ShotState.Phase.recording(openedAt, drawn, since, null), now) to null
        } else {
            ShotState(ShotState.Phase.cooling(now + gap, rested = false), now) to
                ShotCommand.close(ShotCloseReason.gestureEnded, ClipEnd.at(since))
        }
    }

    private fun cooling(
        until: Ticks,
        wasRested: Boolean,
        sample: PoseSample,
        profile: PoseModelProfile,
    ): Pair<ShotState, ShotCommand?> {
        val now = sample.at
        var rested = wasRested
        val pose = sample.pose
        if (pose == null) {
            rested = true  // No archer in view counts as rested.
        } else {
            val reading = ShotFeatures.reading(pose, profile)
            if (reading != null && reading.readable && !reading.raised) rested = true
        }
        val phase = if (now >= until && rested) {
            ShotState.Phase.idle(null)
        } else {
            ShotState.Phase.cooling(until, rested)
        }
        return ShotState(phase, now) to null
    }

    private fun interrupt(take: TakeState, now: Ticks): Pair<ShotState, ShotCommand?> {
        val next = ShotState(ShotState.Phase.cooling(now + gap, rested = true), now)
        val command = if (take == TakeState.automatic) {
            ShotCommand.close(ShotCloseReason.clockJumped, ClipEnd.now)
        } else {
            null
        }
        return next to command
    }

}
