package evvirel.videodelay.domain

/**
 * Everything the engine remembers about a session, as one value.
 * The defaults are the starting settings, with every quality available.
 */
data class SessionState(
    val activity: Activity = Activity.framing,
    val camera: CameraFacing = CameraFacing.back,
    val requestedDelay: TickSpan = defaultDelay,
    val quality: VideoQuality = VideoQuality.p720,
    /** The playback rate; the delayed capture runs it at 60 at most. */
    val frameRate: FrameRate = FrameRate.fps30,
    /** The rate a take is filmed at. */
    val recordFrameRate: FrameRate = FrameRate.fps60,
    val recordQuality: VideoQuality = VideoQuality.p1080,
    /**
     * The rates each quality films at, per camera. Every camera starts with
     * [everyRate], which sets no ceiling at all.
     */
    val cameraRatesByFacing: Map<CameraFacing, Map<VideoQuality, Set<FrameRate>>> =
        CameraFacing.allCases.associateWith { everyRate },
    val zoom: Double = 1.0,
    val lenses: CameraLenses = CameraLenses.single,
    val hasSyncSample: Boolean = true,
    val permission: CameraPermission = CameraPermission.undetermined,
    val thermal: ThermalLevel = ThermalLevel.nominal,
    val isLowPower: Boolean = false,
    val rung: Rung = Rung.full,
    val secondsInRung: Long = 0,
    /** System facts (lifecycle, and who holds the camera) that gate the hardware. */
    val isForeground: Boolean = true,
    val isCameraLent: Boolean = false,
    val recording: RecordingState = RecordingState.idle,
    /** Whether automatic recording is armed, independent of any take. */
    val autoRecordArmed: Boolean = false,
    val failure: PipelineFailure? = null,
    /** Non-null while a sensor is attached. */
    val attachment: SensorAttachment? = null,
    val failureDetail: String? = null,
    /** Every save being performed. */
    val savesInFlight: List<RecordSource> = emptyList(),
    /** The frame ring's memory ceiling. */
    val ringCeiling: Long = RingBudget.byteCeiling,
) {
    /** The rates this state's camera films at. */
    val cameraRates: Map<VideoQuality, Set<FrameRate>>
        get() = cameraRatesByFacing[camera].orEmpty()

    /** This state with `rates` captured for its camera. */
    fun withCameraRates(rates: Map<VideoQuality, Set<FrameRate>>): SessionState =
        copy(cameraRatesByFacing = cameraRatesByFacing + (camera to snapshotRates(rates)))

    /** True when `other` differs from this state at most in [secondsInRung]. */
    fun looksSameOnScreen(other: SessionState): Boolean =
        copy(secondsInRung = 0) == other.copy(secondsInRung = 0)

    fun isSensor(): Boolean = attachment != null

    /** Whether the pipeline could be producing frames at all: system state, not the atom's. */
    val hasCamera: Boolean
        get() = isForeground && !isCameraLent

    // Recording reports live mode; only the delayed activity is delayed.
    val mode: Mode get() = if (activity == Activity.delayed) Mode.delayed else Mode.live

    /** Recording needs a camera, a sync sample, and no take finishing or under review. */
    val canRecord: Boolean
        get() {
            // A sensor session never records from the camera.
            if (isSensor()) return false
            // Only the delayed and recording activities count as shooting.
            val shooting = activity == Activity.delayed || activity == Activity.recording
            return shooting && permission == CameraPermission.granted &&
                hasCamera && !recording.isFinishing && !recording.isReviewing && hasSyncSample
        }

    val isReviewing: Boolean get() = recording.isReviewing

    /** Arming alone is not enough: without a skeleton shown, it waits. */
    val canAutoRecord: Boolean get() = autoRecordArmed && canShowSkeleton

    /**
     * Whether automatic recording may be armed at all. Looser than [canAutoRecord]:
     * it needs no skeleton shown, only a granted camera that is not running hot.
     */
    val canArmAutoRecord: Boolean
        get() {
            // A sensor session can never arm automatic recording.
            if (isSensor()) return false
            // Any thermal level at or above serious blocks arming.
            return permission == CameraPermission.granted && hasCamera &&
                thermal < ThermalLevel.serious
        }

    /** Who owns the REC control. */
    val take: TakeState
        get() = when (val r = recording) {
            is RecordingState.running ->
                if (r.source == RecordSource.manual) TakeState.manual else TakeState.automatic
            is RecordingState.finishing ->
                if (r.source == RecordSource.manual) TakeState.manual else TakeState.none
            // Along with an automatic take that is finishing, these states leave REC unowned.
            RecordingState.idle,
            is RecordingState.saved,
            is RecordingState.failed,
            is RecordingState.reviewing -> TakeState.none
        }

    /** What capture starts from, before the current ladder step bends it. */
    val baseProfile: CaptureProfile
        get() = if (activity != Activity.recording) {
            // Every activity except recording captures what the delayed view films.
            delayedProfile
        } else {
            // A take always uses stepping keyframes, and its rate drops to 30 when nothing at or
            // under recordFrameRate fits.
            CaptureProfile(
                takeQuality,
                filmable(recordFrameRate, takeQuality),
                CaptureProfile.steppingKeyframes,
            )
        }

    /** What the delayed view films: its quality, at a rate of at most 60 that the camera runs there. */
    val delayedProfile: CaptureProfile
        get() = CaptureProfile(delayedQuality, filmable(minOf(frameRate, FrameRate.fps60), delayedQuality))

    /** The highest quality not above [recordQuality] that can film [recordFrameRate]. */
    val takeQuality: VideoQuality
        get() = VideoQuality.entries.reversed()
            .firstOrNull { it.rawValue <= recordQuality.rawValue && canFilm(recordFrameRate, it) }
            ?: filmed(recordQuality)

    // This steps down to the highest filmable tier not above quality, or keeps quality when none
    // is filmable.
    val delayedQuality: VideoQuality get() = filmed(quality)

    /** The highest tier not above `atMost` a camera can film at all, top first. */
    private fun filmed(atMost: VideoQuality): VideoQuality =
        VideoQuality.entries.reversed()
            .firstOrNull { it.rawValue <= atMost.rawValue && films(it) }
            ?: atMost

    /** The qualities a picker may offer: only the ones filmable at all. */
    fun qualityChoices(offered: List<VideoQuality>): List<VideoQuality> =
        offered.filter { films(it) }

    /** Whether `quality` is on this camera's ladder at all. */
    fun films(quality: VideoQuality): Boolean =
        cameraRates[quality]?.isNotEmpty() ?: true

    /**
     * Whether `rate` can be filmed at `quality`: a rate must be one the tier
     * offers, and the camera must actually run it there.
     */
    internal fun canFilm(rate: FrameRate, quality: VideoQuality): Boolean {
        // A tier the camera does not film rejects every rate, 30 included.
        if (!films(quality)) return false
        // 30 is taken as filmable at every quality the camera films.
        if (rate == FrameRate.fps30) return true
        // Both checks must pass: the tier must offer the rate, and the camera must list it for
        // that tier.
        if (!rate.isOffered(quality)) return false
        return rate in (cameraRates[quality].orEmpty())
    }

    /**
     * The rate a capture will actually request: the highest at or under `rate`
     * that the tier offers and the camera runs, or 30 when none does.
     */
    fun filmable(rate: FrameRate, quality: VideoQuality): FrameRate {
        // A quality missing from the map offers no rates here and falls back to 30, even though
        // films() treats a missing quality as filmable.
        val actual = cameraRates[quality].orEmpty()
        // Scanning in reverse declaration order returns the highest match under the same enum
        // ordering that the <= comparison uses.
        return FrameRate.entries.reversed()
            .firstOrNull { it <= rate && it.isOffered(quality) && it in actual }
            ?: FrameRate.fps30
    }

    /** The rates offered for what this activity records. */
    val rateChoices: List<FrameRate>
        get() = if (activity != Activity.recording) {
            // Delayed rates are checked at the quality actually filmed, not the one requested.
            FrameRate.delayedChoices.filter { canFilm(it, delayedQuality) }
        } else {
            FrameRate.recordChoices.filter { rate ->
                VideoQuality.entries.any {
                    // A record rate is offered if any tier at or below recordQuality can film it,
                    // matching how takeQuality steps down to find one.
                    it.rawValue <= recordQuality.rawValue && canFilm(rate, it)
                }
            }
        }

    /** What capture is actually running: the request, or where the ladder has brought it. */
    val activeProfile: CaptureProfile
        get() {
            // A sensor's profile replaces the ladder, clamped to what this camera films.
            attachment?.let { paired -> withinCamera(paired.profile)?.let { return it } }
            // With no sensor, or when clamping yields nothing, the current rung bends the base
            // profile.
            return rung.profile(baseProfile)
        }

    /**
     * The sensor profile as this camera can film it: a request above the
     * camera's ceiling drops to the highest quality the camera films, and the
     * bitrate scales with the area filmed.
     */
    private fun withinCamera(profile: CaptureProfile): CaptureProfile? {
        // A size that matches no quality tier passes through unclamped.
        val asked = VideoQuality.fromRaw(profile.height)
            ?.takeIf { it.width == profile.width } ?: return profile
        // When no tier at or below the request is filmable, this returns the request itself, so
        // the profile again passes through.
        val filmed = filmed(asked)
        // When the camera films the asked tier, the profile is kept whole, bitrate included.
        if (filmed == asked) return profile
        // The bitrate scales by the ratio of filmed to asked area. For example, a 1920x1080
        // request filmed at 1280x720 keeps 921,600 / 2,073,600 ≈ 0.44 of it, so 8,000,000 becomes
        // 3,555,555. The floor of 1 keeps a tiny bitrate from truncating to zero.
        val cut = (filmed.width * filmed.height).toDouble() / (asked.width * asked.height)
        return CaptureProfile(
            width = filmed.width, height = filmed.height,
            framesPerSecond = profile.framesPerSecond,
            bitrate = (profile.bitrate * cut).toLong().coerceAtLeast(1),
            keyframeInterval = profile.keyframeInterval,
        )
    }

    /** Only a camera outside recording, with permission and not running hot, can draw a skeleton. */
    val canDrawSkeleton: Boolean
        get() = !isSensor() && activity != Activity.recording &&
            permission == CameraPermission.granted &&
            hasCamera && thermal < ThermalLevel.serious

    /** The skeleton is shown only in delayed playback. */
    val canShowSkeleton: Boolean get() = activity == Activity.delayed && canDrawSkeleton

    /** The longest delay the ring ceiling allows at the delayed profile. */
    val longestDelay: TickSpan
        get() = RingBudget.longestDelay(delayedProfile, ringCeiling)

    companion object {
        // The delay runs from 1 to 60 seconds; the default of 10 lies inside that range.
        val minimumDelay = TickSpan.seconds(1.0)
        val maximumDelay = TickSpan.seconds(60.0)
        val defaultDelay = TickSpan.seconds(10.0)

        /** Every rate at every quality: the camera-less stand-in. */
        val everyRate: Map<VideoQuality, Set<FrameRate>> =
            VideoQuality.entries.associateWith { FrameRate.entries.toSet() }

        /** The shortest automatic take. */
        val minimumAutomaticTake = TickSpan.seconds(3.0)
    }
}

/** A copy of camera rates that later changes to the caller's collections cannot reach. */
internal fun snapshotRates(rates: Map<VideoQuality, Set<FrameRate>>): Map<VideoQuality, Set<FrameRate>> =
    rates.mapValues { (_, set) -> set.toSet() }
