package evvirel.videodelay.domain

/**
 * Finds the landmark moments of a shooting cycle - setup, anchor and release -
 * from pose data, together with the draw windows they belong to.
 *
 * **Sides.** The string-hand side is picked by [ArcheryHands]; that hand
 * carries the anchor and the release.
 *
 * Pure over a sampled track, so it can be tested against synthetic cycles.
 */
object KeyMomentDetector {

    /** Share of a window's samples that must carry a point for [recent] to judge it. */
    const val minimumCoverage: Double = 0.6

    // ---- durations ----
    // Every threshold is a time span rather than a frame count.

    /** Shortest span kept as a draw. */
    val minimumDraw = TickSpan.seconds(0.8)

    /** How long after the last raised reading a lowered one may close a draw. */
    val closeGrace = TickSpan.seconds(0.25)

    /** How long the pose may go unseen before an open draw is closed. */
    val lostGrace = TickSpan.seconds(1.0)

    /** How far back before a raise [riseStart] looks for where the rise began. */
    val raiseLookback = TickSpan.seconds(1.5)

    /** Non-rising steps tolerated while walking back along a rise. */
    const val riseSlack = 1

    /** Length of the trailing window a hold's stillness is judged over. */
    val holdStill = TickSpan.seconds(0.5)

    /** Gap allowed while walking a hold back to its first sample. */
    val holdSlack = TickSpan.seconds(0.1)

    /** Shortest wrist hold that counts as an anchor at the face. */
    val anchorDwell = TickSpan.seconds(0.3)

    /** How long after the release window the hand is watched for a return to the hold. */
    val releaseNoReturn = TickSpan.seconds(0.3)

    /** Half-width of the window smoothed around each sample in [settled]. */
    val settleSmoothing = TickSpan.seconds(0.04)

    /** Furthest past a hold's start that [settled] may move the anchor. */
    val settleShift = TickSpan.seconds(0.6)

    /** One frame at 60 fps. */
    val stride: TickSpan = TickSpan.seconds(1.0 / 60.0)

    /** Find every draw window in [samples]. */
    fun draws(samples: List<PoseSample>, profile: PoseModelProfile): List<DrawWindow> {
        val track = cleaned(samples)
        if (track.isEmpty()) return emptyList()

        val windows = mutableListOf<DrawWindow>()
        var openedAt: Ticks? = null
        var lastUp: Ticks? = null
        // Last time a pose was seen; a gap longer than [lostGrace] closes the draw.
        var lastSeen: Ticks? = null

        fun close(instant: Ticks, truncated: Boolean) {
            val start = openedAt ?: return
            val length = instant - start
            // A draw shorter than minimumDraw is dropped, but the state is still reset, so the
            // next raise starts a fresh draw.
            if (length >= minimumDraw) windows += DrawWindow(start, instant, truncated)
            openedAt = null
            lastUp = null
        }

        for (sample in track) {
            val pose = sample.pose
            if (pose == null) {
                // Before any pose has been seen, lastSeen is null and a missing pose closes
                // nothing.
                lastSeen?.let { seen ->
                    // Pose is what keeps the shot open, not the wrist reading.
                    if (sample.at - seen > lostGrace) { close(seen, truncated = false); lastSeen = null }
                }
                continue
            }
            lastSeen = sample.at
            val reading = ShotFeatures.reading(pose, profile)

            // Unreadable readings change nothing.
            if (reading == null || !reading.readable) continue

            // A reading that is neither raised nor lowered leaves an open draw unchanged.
            if (openedAt == null) {
                if (reading.raised) {
                    openedAt = sample.at
                    lastUp = sample.at
                }
            } else if (reading.lowered) {
                lastUp?.let {
                    // A lowered reading closes the draw only once closeGrace has passed since the
                    // last raised one. With raised at 2.0 s, lowered at 2.1 s keeps it open and
                    // lowered at 2.3 s closes it at 2.3 s.
                    if (sample.at - it >= closeGrace) close(sample.at, truncated = false)
                }
            } else if (reading.raised) {
                lastUp = sample.at
            }
        }
        // Truncated at the last sight of the person, not the end of the clip.
        if (openedAt != null) close(lastSeen ?: track.last().at, truncated = true)

        return windows
    }

    /** Setup, anchor and release moments of every draw in [samples], in time order. */
    fun moments(
        samples: List<PoseSample>,
        aspect: FrameAspect = FrameAspect.square,
        profile: PoseModelProfile,
    ): List<KeyMoment> {
        val track = cleaned(samples)
        if (track.isEmpty()) return emptyList()

        val windows = draws(track, profile)
        if (windows.isEmpty()) return emptyList()

        // The string hand, or null when it cannot be told; then only setup moments are found.
        val side = ArcheryHands.stringSide(track, aspect, profile)

        val found = mutableListOf<KeyMoment>()
        for (window in windows) {
            // Both ends are inclusive. Hold indices are relative to this slice, which is why
            // slice[it.endIndex] below is valid.
            val slice = track.filter { it.at >= window.raisedAt && it.at <= window.endedAt }
            if (slice.isEmpty()) continue

            val raised = window.raisedAt

            // Walk back from the raise to where the rise began; a rise that
            // reaches the first sample gives no setup.
            val rise = if (raised != track.first().at) riseStart(window, track, aspect) else raised
            val setup: Ticks? = if (rise != track.first().at) rise else null

            var anchor: Ticks? = null
            var release: Ticks? = null
            if (side != null) {
                // Holds of both the string wrist and the string elbow are candidates.
                val candidates = holds(side.wrist, slice, aspect, profile) +
                    holds(side.elbow, slice, aspect, profile)

                // A loose hold ended in a release: its settle point is the anchor,
                // its end the release.
                val loose = longest(candidates.filter { it.isLoose })
                // A loose hold wins over any face hold, whatever its length, and it may be an
                // elbow hold.
                if (loose != null) {
                    anchor = settled(loose, slice, aspect, profile)
                    release = loose.end
                } else {
                    // Otherwise the longest wrist hold of at least [anchorDwell]
                    // that ends near the head is the anchor.
                    val atFace = candidates.filter {
                        it.joint == side.wrist && it.length >= anchorDwell && slice[it.endIndex].pose?.let { pose ->
                            BodyMetrics.headDistance(side.wrist, pose, aspect)?.let { it <= profile.anchorNear }
                        } ?: false
                    }
                    // A face hold gives its raw start as the anchor and no release.
                    anchor = longest(atFace)?.start
                }
            }

            // An anchor must come strictly after the setup, and a release strictly
            // after the anchor.
            if (setup != null) found += KeyMoment(KeyMomentKind.setup, setup)
            if (anchor != null && (setup == null || anchor > setup)) {
                found += KeyMoment(KeyMomentKind.anchor, anchor)
                if (release != null && release > anchor) found += KeyMoment(KeyMomentKind.release, release)
            }
        }

        // A setup found by walking back from a raise can fall before the previous draw's release,
        // so the moments are sorted again.
        return found.sortedWith(KeyMomentOrder())
    }

    /** Sorted by time, keeping only the first sample at each instant. */
    internal fun cleaned(samples: List<PoseSample>): List<PoseSample> {
        val sorted = samples.sortedWith(PoseSampleOrder())
        val out = ArrayList<PoseSample>(sorted.size)
        for (sample in sorted) {
            // Sorting first lets any sample at or before the last kept instant be dropped, so
            // duplicate instants keep only the first in sort order.
            if (out.isNotEmpty() && sample.at <= out.last().at) continue
            out += sample
        }
        return out
    }

    /**
     * Walk back from [window]'s raise to where the rise it describes actually
     * began, tolerating up to [riseSlack] steps that do not rise and stopping
     * at the first sample without a wrist reading.
     */
    private fun riseStart(
        window: DrawWindow,
        track: List<PoseSample>,
        aspect: FrameAspect,
    ): Ticks {
        /** Mean lift of the wrists that can be read. */
        fun lift(index: Int): Double? {
            val pose = track[index].pose ?: return null
            val left = BodyMetrics.wristLift(Joint.leftWrist, pose, aspect)
            val right = BodyMetrics.wristLift(Joint.rightWrist, pose, aspect)
            return listOfNotNull(left, right).takeIf { it.isNotEmpty() }?.average()
        }

        val raisedIndex = track.indexOfFirst { it.at == window.raisedAt }
        // When the raise instant is not in the track, the raise itself is returned.
        if (raisedIndex < 0) return window.raisedAt

        var best = window.raisedAt
        var slack = riseSlack
        var above = lift(raisedIndex)

        // Lift is compared between neighbours. A sample that is no lower than the one after it
        // uses up slack, and best moves only on rising steps. With riseSlack 1, two non-rising
        // steps in a row end the walk.
        var i = raisedIndex - 1
        while (i >= 0 && window.raisedAt - track[i].at <= raiseLookback) {
            // The first sample with no readable wrist ends the walk at the last rising point
            // found.
            val here = lift(i) ?: break
            val previous = above
            if (previous != null && here >= previous) {
                if (--slack < 0) return best
            } else {
                slack = riseSlack
                best = track[i].at
            }
            above = here
            i--
        }
        return best
    }

    /**
     * Holds of [joint] in [slice]: for every sample that closes a still
     * [holdStill] window, the run of samples back to where the hand arrived
     * near the window's centre. A hold is loose when the hand jumped away
     * within the release window and did not come back after it.
     */
    internal fun holds(
        joint: Joint,
        slice: List<PoseSample>,
        aspect: FrameAspect,
        profile: PoseModelProfile,
    ): List<Hold> {
        val points = slice.map { it.pose?.let { pose -> BodyMetrics.bodyPoint(joint, pose, aspect) } }
        val out = mutableListOf<Hold>()
        var leftSample = 0

        for (i in slice.indices) {
            if (points[i] == null) continue

            // Trail the window back to the first sample still within [holdStill].
            while (slice[i].at - slice[leftSample].at > holdStill) leftSample++
            // Only judge once a full window has passed.
            if (slice[i].at - slice[0].at < holdStill) continue

            val (center, spread) = recent(points.subList(leftSample, i + 1)) ?: continue
            if (spread > profile.holdRadius) continue

            // Walk back over samples near the centre, bridging gaps up to [holdSlack].
            var start = i
            var tail = slice[i].at
            var back = i
            // This walk is not bounded by the still window. It extends the start over every sample
            // within anchorRadius of the centre and crosses null or far samples only while they
            // lie within holdSlack of the earliest near sample found so far.
            while (back >= 0) {
                val point = points[back]
                if (point != null && point.distance(center) <= profile.anchorRadius) {
                    start = back; tail = slice[back].at; back--; continue
                }
                if (tail - slice[back].at > holdSlack) break
                back--
            }

            // Did the hand jump away within the release window, and was it seen
            // back on the hold after it?
            var left = false
            var confirmed = false
            var cameBack = false
            var j = i + 1
            // A hold is loose only if at least one point is seen after releaseWindow and within
            // releaseNoReturn of it. A hold ending too close to the slice end can therefore never
            // be loose.
            while (j < slice.size) {
                val age = slice[j].at - slice[i].at
                if (age > profile.releaseWindow + releaseNoReturn) break
                val point = points[j]
                if (point != null) {
                    val distance = point.distance(center)
                    if (age <= profile.releaseWindow) {
                        if (point.distance(center) >= profile.releaseJump) left = true
                    } else {
                        confirmed = true
                        if (distance <= profile.anchorRadius) cameBack = true
                    }
                }
                j++
            }

            // Every sample that closes a still window adds its own hold, so one steady stretch
            // yields many overlapping holds; callers pick among them with [longest].
            out += Hold(
                joint = joint,
                start = slice[start].at,
                startIndex = start,
                centre = center,
                end = slice[i].at,
                endIndex = i,
                isLoose = left && confirmed && !cameBack,
            )
        }

        return out
    }

    data class Hold(
        val joint: Joint,
        val start: Ticks,
        val startIndex: Int,
        val centre: PicturePoint,
        val end: Ticks,
        val endIndex: Int,
        /** The hand jumped away after the hold and did not return. */
        val isLoose: Boolean,
    ) {
        val length: TickSpan get() = end - start
    }

    /**
     * How still [joint] is at each sample: the spread of the [holdStill]
     * window trailing it, or null where it cannot be judged.
     */
    fun stillness(
        joint: Joint,
        samples: List<PoseSample>,
        aspect: FrameAspect,
    ): List<Double?> {
        val points = samples.map { it.pose?.let { p -> BodyMetrics.bodyPoint(joint, p, aspect) } }
        var leftSample = 0
        val out = mutableListOf<Double?>()
        for (i in samples.indices) {
            while (samples[i].at - samples[leftSample].at > holdStill) leftSample++
            out += if (samples[i].at - samples[0].at < holdStill || points[i] == null) {
                null
            } else {
                recent(points.subList(leftSample, i + 1))?.second
            }
        }
        return out
    }

    /**
     * Median centre of a window's points and their largest distance from it,
     * or null when too few points were seen.
     */
    private fun recent(window: List<PicturePoint?>): Pair<PicturePoint, Double>? {
        val seen = window.filterNotNull()
        // At least 3 seen points, and at least 60% of the window. A 10-sample window needs 6 seen
        // points.
        if (seen.size < 3 || seen.size < window.size * minimumCoverage) return null

        // The componentwise median keeps a single stray point from moving the centre; the spread
        // is still the largest distance from it.
        val center = median(seen)
        return center to (largest(seen.map { it.distance(center) }) ?: 0.0)
    }

    /**
     * The first sample of [hold] where the hand has settled, at most
     * [settleShift] after the hold's start; the hold's start when none settles.
     */
    internal fun settled(
        hold: Hold,
        slice: List<PoseSample>,
        aspect: FrameAspect,
        profile: PoseModelProfile,
    ): Ticks {
        val inWindow = slice.map { s ->
            s.pose?.let { BodyMetrics.bodyPoint(hold.joint, it, aspect)?.distance(hold.centre) }
        }

        // The jitter at the end of the hold sets how far a hand may wander and
        // still be at rest, so the test is noise-relative rather than a fixed distance.
        if (hold.startIndex > hold.endIndex || hold.endIndex >= slice.size) return hold.start
        // The baseline may reach back before startIndex when the hold is shorter than holdStill.
        // When it is empty, middle gives 0, so only settleFloor counts.
        val baseline = buildList {
            var i = hold.endIndex
            while (i >= 0 && hold.end - slice[i].at <= holdStill) {
                inWindow[i]?.let { add(it) }
                i--
            }
        }
        val threshold = swiftMax(profile.settleFloor, profile.settleNoise * middle(baseline))

        for (index in hold.startIndex..hold.endIndex) {
            // Look both ways around the sample.
            val smoothed = buildList {
                var i = index
                // Both walks include samples up to settleSmoothing away, so 0.04 s on each side
                // covers about two frames each way at 60 fps.
                while (i >= 0 && slice[index].at - slice[i].at <= settleSmoothing) {
                    inWindow[i]?.let { add(it) }; i--
                }
                i = index + 1
                while (i < slice.size && slice[i].at - slice[index].at <= settleSmoothing) {
                    inWindow[i]?.let { add(it) }; i++
                }
            }
            // A single value cannot show stillness.
            if (smoothed.size >= 2 && middle(smoothed) <= threshold) {
                // Capped so the anchor never lands more than settleShift after the hold's start,
                // even if the hand settles later.
                return minOf(slice[index].at, hold.start + settleShift)
            }
        }
        return hold.start
    }

    /**
     * Upper middle for even sizes: [1, 2, 3, 4] gives 3. Unlike the median used for centres, the
     * two middle values are not averaged.
     */
    private fun middle(values: List<Double>): Double {
        val sorted = values.sorted()
        return if (sorted.isEmpty()) 0.0 else sorted[sorted.size / 2]
    }

    /**
     * When several holds are equally long, the first one found is kept; an empty list gives null.
     */
    private fun longest(holds: List<Hold>): Hold? = holds.maxByOrNull { it.length }

    /** Componentwise median. */
    private fun median(points: List<PicturePoint>): PicturePoint {
        fun middle(values: List<Double>): Double {
            val sorted = values.sorted()
            if (sorted.isEmpty()) return 0.0
            val mid = sorted.size / 2
            return if (sorted.size % 2 == 1) sorted[mid] else (sorted[mid - 1] + sorted[mid]) / 2
        }

        return PicturePoint(middle(points.map { it.x }), middle(points.map { it.y }))
    }

    private fun largest(values: List<Double>): Double? {
        // The function returns null on empty input. In [recent] it always gets at least 3 values.
        if (values.isEmpty()) return null
        var result = values[0]
        for (i in 1 until values.size) {
            if (result < values[i]) result = values[i]
        }
        return result
    }
}
