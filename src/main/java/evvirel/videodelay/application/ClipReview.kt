package evvirel.videodelay.application

import evvirel.videodelay.domain.ArrowFlight
import evvirel.videodelay.domain.ArrowSound
import evvirel.videodelay.domain.ArrowSoundAbstention
import evvirel.videodelay.domain.ArrowSoundResult
import evvirel.videodelay.domain.ArrowSpeedSetup
import evvirel.videodelay.domain.ClipAnalysisHandle
import evvirel.videodelay.domain.ClipAnalysisPort
import evvirel.videodelay.domain.ClipAnalysisStorePort
import evvirel.videodelay.domain.ClipGuidesPort
import evvirel.videodelay.domain.ClipKey
import evvirel.videodelay.domain.ClipOverlays
import evvirel.videodelay.domain.ClipRef
import evvirel.videodelay.domain.FrameAspect
import evvirel.videodelay.domain.GridSpec
import evvirel.videodelay.domain.Guide
import evvirel.videodelay.domain.GuideSet
import evvirel.videodelay.domain.KeptAnalysis
import evvirel.videodelay.domain.KeyMoment
import evvirel.videodelay.domain.KeyMomentDetector
import evvirel.videodelay.domain.KeyMomentHold
import evvirel.videodelay.domain.KeyMomentKind
import evvirel.videodelay.domain.MomentFusion
import evvirel.videodelay.domain.NormalizedPoint
import evvirel.videodelay.domain.Palette
import evvirel.videodelay.domain.Pose
import evvirel.videodelay.domain.PoseSample
import evvirel.videodelay.domain.ReviewSource
import evvirel.videodelay.domain.ReviewSubject
import evvirel.videodelay.domain.SoundBursts
import evvirel.videodelay.domain.SoundEnvelope
import evvirel.videodelay.domain.SoundEnvelopePort
import evvirel.videodelay.domain.SpeedSample
import evvirel.videodelay.domain.TakeID
import evvirel.videodelay.domain.TakeReading
import evvirel.videodelay.domain.Ticks

import kotlin.coroutines.CoroutineContext
import kotlin.uuid.Uuid

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Reviews one clip: walks its picture for poses and key moments, hears its
 * sound for the arrow, fuses the two, and keeps the clip's guides.
 */
class ClipReview(
    private val analyser: ClipAnalysisPort,
    private val sound: SoundEnvelopePort,
    private val guideStore: ClipGuidesPort,
    private val analysisStore: ClipAnalysisStorePort,
    private val scope: CoroutineScope,
    private val background: CoroutineContext = Dispatchers.Default,
) {
    private val _subject = MutableStateFlow<ReviewSubject?>(null)
    /** What the review is looking at. */
    val subjectFlow: StateFlow<ReviewSubject?> = _subject.asStateFlow()
    /** The tracked poses, for the player's per-frame overlay. */
    var poses: List<PoseSample> = emptyList()
        private set

    private val _moments = MutableStateFlow<List<KeyMoment>>(emptyList())
    /** Provisional until the picture walk lands. */
    val momentsFlow: StateFlow<List<KeyMoment>> = _moments.asStateFlow()

    private val _arrow = MutableStateFlow<ArrowSpeedReading>(ArrowSpeedReading.unavailable)
    val arrowFlow: StateFlow<ArrowSpeedReading> = _arrow.asStateFlow()

    /** Picture-walk progress, null once settled. */
    private val _progress = MutableStateFlow<Double?>(null)
    val progressFlow: StateFlow<Double?> = _progress.asStateFlow()

    private val _foundNothing = MutableStateFlow(false)
    val foundNothingFlow: StateFlow<Boolean> = _foundNothing.asStateFlow()

    /** True when the clip is too long to walk for moments at all. */
    private val _tooLongToAnalyse = MutableStateFlow(false)
    val tooLongToAnalyseFlow: StateFlow<Boolean> = _tooLongToAnalyse.asStateFlow()
    val foundNothing: Boolean get() = _foundNothing.value

    val subject: ReviewSubject? get() = _subject.value
    val moments: List<KeyMoment> get() = _moments.value
    val arrow: ArrowSpeedReading get() = _arrow.value
    val progress: Double? get() = _progress.value
    val tooLongToAnalyse: Boolean get() = _tooLongToAnalyse.value

    internal val _keptInGallery = MutableStateFlow(false)
    val keptInGalleryFlow: StateFlow<Boolean> = _keptInGallery.asStateFlow()
    val keptInGallery: Boolean get() = _keptInGallery.value

    /** Keeps a Photos take's moments in the gallery. */
    var keepsInGallery: (suspend (ReviewSubject) -> Boolean)? = null
    /** Maps a take to its Photos item. */
    var photosItem: ((TakeID) -> String?)? = null
    /** Tells the caller what the review found. */
    var onFindings: ((ReviewSubject, ClipFindings) -> Unit)? = null

    // Sound kept in hand, so a new setup re-measures without hearing again.
    private var bursts: SoundBursts? = null
    private var envelope: SoundEnvelope? = null
    private var listened = false
    private var analysisIsKept = false
    private var trackIsComplete = false

    // The picture's current moments for this clip, null until the walk lands.
    private var pictureMoments: List<KeyMoment>? = null

    /** The background listener's job. */
    private var listener: Job? = null

    /** The take's arrow setup. */
    var setup: ArrowSpeedSetup? = null
        private set

    /** This session's measurements by clip URL, for the incoherence screen;
     *  reset when the setup changes. */
    private var session: MutableMap<String, Double> = linkedMapOf()
    private var sessionSetup: ArrowSpeedSetup? = null

    /** The picture walk; poses are read through it. */
    private var handle: ClipAnalysisHandle? = null
    private var poller: Job? = null

    // Markup.
    private var grid: GridSpec = GridSpec()
    private val _guides = MutableStateFlow(GuideSet())
    val guidesFlow: StateFlow<GuideSet> = _guides.asStateFlow()
    /** Whether this clip has guides. */
    private val _hasGuides = MutableStateFlow(false)
    val hasGuidesFlow: StateFlow<Boolean> = _hasGuides.asStateFlow()
    /** Where the guides and the kept analysis persist; null for a clip with
     *  no key, so nothing is persisted. */
    private var clipKey: ClipKey? = null
    private var palette: Palette = Palette.dark
    /** The clip's frame; moments are detected against it. */
    private var aspect: FrameAspect = FrameAspect.square
    /** False until [setAspect] confirms the frame. */
    private var aspectIsKnown = false
    /** The frame the kept walk was made in, null for a fresh walk. A
     *  different frame walks again. */
    private var keptAspect: FrameAspect? = null
    /** Whether this take marks moments. */
    private var marksMoments = false
    /** Sound has settled, whatever it found. */
    private var soundDone = false
    private var hasSettled = false
    /** Reports the settled moments and arrow reading. */
    var onSettled: ((ReviewSubject, List<KeyMoment>, ArrowSpeedReading) -> Unit)? = null
    /** The settled take's reading. */
    var onReading: ((ReviewSubject, TakeReading) -> Unit)? = null

    /** Whether export draws the overlays. */
    private var burnsLayers = false

    val guides: GuideSet get() = _guides.value
    val hasGuides: Boolean get() = _hasGuides.value
    /** The grid the view is drawing, adopted at open. */
    val drawnGrid: GridSpec get() = grid
    val drawnPalette: Palette get() = palette
    val canAddGuide: Boolean get() = !guides.isFull
    /**
     * One past the last guide's colour, or 0 with no guides. For example, a last colorIndex of 3
     * gives 4.
     */
    val nextColorIndex: Long get() = (guides.guides.lastOrNull()?.colorIndex ?: -1L) + 1L
    /** Everything a draw of this view needs; empty unless layers are burned. */
    val overlays: ClipOverlays
        get() = if (!burnsLayers) ClipOverlays() else
            ClipOverlays(grid, guides, poses, palette)

    /** Whether anything needs the overlay render: the grid, a guide, or a
     *  tracked pose. */
    val hasLayersToBurn: Boolean
        get() = grid.isOn || hasGuides || poses.any { it.pose != null }

    /**
     * This take's reading: the arrow's speed when measured, and the hold of
     * the hit whose release is nearest the measured flight's, else the last
     * hold.
     */
    val reading: TakeReading
        get() {
            val holds = KeyMomentHold.holds(moments)
            val last = holds.lastOrNull()
            val measured = arrow as? ArrowSpeedReading.measured
            // The hold whose release is nearest the measured release. For example, releases at 1.0
            // s and 4.0 s against a flight released at 3.6 s pick the second. Without a
            // measurement, the last hold is used.
            val hit = measured?.let { flight ->
                holds.minByOrNull {
                    kotlin.math.abs((it.release - flight.flight.releaseAt).seconds)
                }
            } ?: last
            // Both parts may be null: speed when unmeasured, and hold when there are no holds.
            return TakeReading(
                measured?.flight?.kmh,
                hit?.let { it.duration.seconds },
            )
        }

    val isFromLibrary: Boolean
        get() {
            val source = subject?.source ?: return false
            if (source.isFromPhotos) return true
            // A gallery take also counts as from the library when its take maps to a Photos item.
            return source.takeID?.let { photosItem?.invoke(it) } != null
        }

    /** Start reviewing [subject]. */
    fun begin(
        subject: ReviewSubject,
        grid: GridSpec,
        seed: GuideSet,
        palette: Palette,
        marksMoments: Boolean,
        speedSetup: ArrowSpeedSetup? = null,
    ) {
        // Ends any previous review first, so its poller, listener and walk are cancelled before
        // the state below is reset. A late result from the old clip can then not land in this one.
        end()
        this.setup = speedSetup
        _subject.value = subject
        this.grid = grid
        // This take's own guides, else the seed.
        val key = clipKey(subject.source)
        this.clipKey = key
        val own = key?.let { guideStore.guides(it) }
        if (own != null) {
            _guides.value = own
        } else {
            _guides.value = seed
            // A non-empty seed is persisted so the take owns it.
            if (seed.guides.isNotEmpty()) persistGuides()
        }
        _hasGuides.value = guides.guides.isNotEmpty()
        this.palette = palette
        this.marksMoments = marksMoments
        _foundNothing.value = false
        _keptInGallery.value = false
        // Sound is only needed for a take that marks moments.
        soundDone = !marksMoments
        listened = false
        analysisIsKept = false
        aspectIsKnown = false
        keptAspect = null
        hasSettled = false
        // Exactly analysisLimit seconds is still walked; only a longer clip is refused.
        if (subject.seconds > analysisLimit) {
            // Too long to walk: settle at once with nothing.
            _tooLongToAnalyse.value = true
            if (marksMoments) {
                // Marked settled so that a later applySetup still publishes a reading for this
                // take.
                hasSettled = true
                onSettled?.invoke(subject, emptyList(), ArrowSpeedReading.unavailable)
            }
            return
        }
        // A kept walk that fits this clip's length is reused.
        val previous = key?.let { analysisStore.analysis(it) }
            ?.takeIf { it.fits(subject.seconds) }
        if (previous != null) {
            aspect = previous.aspect
            keptAspect = previous.aspect
            if (previous.listened && marksMoments) {
                envelope = previous.sound
                bursts = previous.sound?.let { ArrowSound.bursts(it) }
                listened = true
                soundDone = true
            }
            // A kept walk that never heard sound, on a take that marks moments, stays unkept. It
            // is stored again only after listening succeeds (see keepAnalysis).
            analysisIsKept = previous.listened || !marksMoments
        }
        // Hear the arrow in the background and fuse it in when it lands.
        if (marksMoments && !soundDone) {
            // The listener is cancelled by end(); its writes below rely on that to stay within
            // this clip.
            listener = scope.task {
                val done = withContext(background, ClipHearing(sound, subject.url))
                // A listener cancelled while hearing writes nothing into a review that has moved
                // on.
                if (!isActive) return@task
                envelope = done?.first
                bursts = done?.second
                // A null result from hearing still settles sound, but as not listened, so the
                // reading falls back to the picture alone.
                listened = done != null
                soundDone = true
                recompute()
                reportIfSettled()
                keepAnalysis()
            }
        }
        if (previous != null) {
            // A kept walk is settled once, directly, with no poller.
            val walked = KeptWalk(previous.track)
            handle = walked
            _progress.value = 0.0
            settle(walked)
        } else {
            walk(subject)
        }
    }

    private fun walk(subject: ReviewSubject) {
        val started = analyser.analyse(ClipRef(subject.url, subject.seconds, null), KeyMomentDetector.stride)
        handle = started
        _progress.value = 0.0
        // Poll so the timeline fills as the walk goes.
        poller = scope.task {
            while (true) {
                if (!isActive) return@task
                delay(POLL_INTERVAL_MILLIS)
                if (!isActive) return@task
                settle(started)
                if (progress == null) return@task
            }
        }
    }

    /** Confirms the clip's frame; a shape other than the kept walk's walks
     *  the clip again. */
    fun setAspect(aspect: FrameAspect) {
        // Compared before the frame is overwritten, so a repeat of the same shape does not detect
        // again.
        val changed = !sameShape(aspect, this.aspect)
        this.aspect = aspect
        aspectIsKnown = true
        val kept = keptAspect
        // A frame shaped unlike the kept walk's discards it. Returning here skips keepAnalysis
        // until the new walk lands.
        if (kept != null && !sameShape(aspect, kept)) {
            walkAgain()
            return
        }
        // Only a landed picture is re-detected. Before that, settle detects against whatever frame
        // is current when the track arrives.
        if (changed && marksMoments && pictureMoments != null) {
            val found = KeyMomentDetector.moments(poses, aspect, analyser.poseModel)
            pictureMoments = found
            _foundNothing.value = found.isEmpty()
            recompute()
        }
        keepAnalysis()
    }

    private fun walkAgain() {
        val item = subject ?: return
        keptAspect = null
        handle?.cancel()
        poller?.cancel()
        pictureMoments = null
        poses = emptyList()
        trackIsComplete = false
        _foundNothing.value = false
        analysisIsKept = false
        // Cleared so that the new walk reports again once it and the sound settle.
        hasSettled = false
        // With no picture moments, recompute makes the moments provisional and the arrow
        // unavailable until the new walk lands.
        recompute()
        walk(item)
    }

    fun pose(instant: Ticks): Pose? = handle?.pose(instant)

    fun setBurnsLayers(burns: Boolean) { burnsLayers = burns }

    /** Declare the camera setup and judge again. */
    fun applySetup(setup: ArrowSpeedSetup) {
        this.setup = setup
        recompute()
        publishReading()
    }

    /**
     * Measure against another setup, read-only. Null without sound.
     */
    fun preview(setup: ArrowSpeedSetup): ArrowSoundResult? {
        val heard = bursts ?: return null
        // Within the configured setup the judged abstention stands.
        val known = arrowFlow.value
        // Under the configured setup, an abstention judged in reading (such as incoherence across
        // the session) is kept. The raw measure below would not reproduce it, since preview never
        // consults the session.
        if (setup == this.setup && known is ArrowSpeedReading.abstained) {
            return ArrowSoundResult.abstained(known.reason)
        }
        val raw = ArrowSound.believed(ArrowSound.measure(heard, setup))
        val flight = raw.flight ?: return raw
        // The flight must be confirmed by the picture's moments.
        val confirmed = MomentFusion.merge(pictureMoments ?: emptyList(), flight).confirmed
        return if (confirmed == null) ArrowSoundResult.abstained(ArrowSoundAbstention.ambiguous) else raw
    }

    fun add(guide: Guide) { _guides.value = guides.add(guide); _hasGuides.value = guides.guides.isNotEmpty(); persistGuides() }

    /** Slide live; the move is persisted by [commitMove] when the gesture
     *  ends. */
    fun moveGuide(id: Uuid, a: NormalizedPoint, b: NormalizedPoint) {
        // Not persisted here, so a drag does not write on every step.
        _guides.value = guides.move(id, a, b)
    }

    /** Persists a finished move. */
    fun commitMove() = persistGuides()

    fun setColor(id: Uuid, index: Long) { _guides.value = guides.setColor(id, index); persistGuides() }
    fun removeGuide(id: Uuid) { _guides.value = guides.remove(id); _hasGuides.value = guides.guides.isNotEmpty(); persistGuides() }

    /** Where these guides persist: the Photos item for a gallery take that
     *  has one, else the source's own key. */
    private fun clipKey(source: ReviewSource): ClipKey? {
        if (source is ReviewSource.gallery) {
            // A Photos item key takes precedence over the source's own guidesKey, so the guides
            // follow the library item.
            photosItem?.invoke(source.take)?.let { return ClipKey.asset(it) }
        }
        return source.guidesKey
    }
    private fun persistGuides() { clipKey?.let { guideStore.save(guides, it) } }

    fun end() {
        poller?.cancel(); poller = null
        listener?.cancel(); listener = null
        bursts = null; envelope = null; listened = false; analysisIsKept = false
        aspectIsKnown = false
        keptAspect = null
        pictureMoments = null
        _arrow.value = ArrowSpeedReading.unavailable
        handle?.cancel(); handle = null
        _subject.value = null; clipKey = null; poses = emptyList()
        trackIsComplete = false
        _moments.value = emptyList(); _progress.value = null
        _foundNothing.value = false
        _tooLongToAnalyse.value = false
        _keptInGallery.value = false
    }

    /** Called repeatedly while the walk runs; acts once, when it lands. */
    private fun settle(handle: ClipAnalysisHandle) {
        val fraction = handle.progress()
        val track = handle.finishedTrack()
        // A non-null track is the sign that the walk has landed. Until then only progress is
        // published.
        if (track != null) {
            poses = track
            trackIsComplete = handle.isComplete
            val found = if (marksMoments)
                KeyMomentDetector.moments(track, aspect, analyser.poseModel)
            else emptyList()
            pictureMoments = found
            // Found-nothing is raised only for a take that marks moments. A plain take with no
            // moments is not "nothing found".
            _foundNothing.value = marksMoments && found.isEmpty()
            _progress.value = null
            recompute()
            // Settle may be running inside the poller itself. The cancel stops further loops, and
            // the cleared progress also ends the loop.
            poller?.cancel(); poller = null
            // Runs after recompute, so the gallery keeps the fused moments rather than the
            // picture's alone.
            keepIfFromPhotos()
            reportIfSettled()
            keepAnalysis()
        } else if (progress != fraction) {
            // Only publish a changed fraction.
            _progress.value = fraction
        }
    }

    /** Stores the finished walk once sound, frame and picture have all
     *  settled and something was tracked. */
    private fun keepAnalysis() {
        if (analysisIsKept || !soundDone || !aspectIsKnown || pictureMoments == null) return
        val key = clipKey ?: return
        val item = subject ?: return
        // A walk that tracked no pose in any frame is never stored.
        if (poses.none { it.pose != null }) return
        // A partial track is never stored, so a later open walks the clip in full.
        if (!trackIsComplete) return
        // A kept walk is stored again only once sound was heard, which is what it lacked.
        if (keptAspect != null && !listened) return
        // Set before the save is launched, so repeated calls from sound, frame and picture landing
        // store it once.
        analysisIsKept = true
        val analysis = KeptAnalysis(item.seconds, aspect, poses, listened, envelope)
        // Saved off the caller's context. The save's result is not awaited.
        scope.launch(background, block = AnalysisSave(analysisStore, analysis, key))
    }

    /** Keeps a Photos take's moments once they land. */
    private fun keepIfFromPhotos() {
        val item = subject ?: return
        if (!item.source.isFromPhotos) return
        if (moments.isEmpty()) return
        val keep = keepsInGallery ?: return
        scope.task(PhotosClipKeep(keep, item, this))
    }

    /** Reports once, when both the sound and the picture have settled. */
    private fun reportIfSettled() {
        if (!marksMoments) return
        if (hasSettled) return
        if (!soundDone) return
        if (pictureMoments == null) return
        val item = subject ?: return
        hasSettled = true
        onSettled?.invoke(item, moments, arrow)
        publishReading()
    }

    /** Publishes the reading, once settled. */
    internal fun publishReading() {
        if (!hasSettled) return
        val item = subject ?: return
        onReading?.invoke(item, reading)
    }

    /**
     * Reconcile the picture's moments with the sound's flight.
     */
    private fun recompute() {
        if (subject == null) return
        // Without a setup, sound is measured against the placement default. The flight's timing
        // still places moments, and reading then asks for a setup.
        val heard = bursts?.let { ArrowSound.measure(it, setup ?: ArrowSpeedSetup.placement) }
        // Until the picture lands, the moments are provisional.
        val picture = pictureMoments
        if (picture == null) {
            _moments.value = MomentFusion.provisional(heard?.flight)
            _arrow.value = ArrowSpeedReading.unavailable
            return
        }
        val fused = MomentFusion.merge(picture, heard?.flight)
        _moments.value = fused.moments
        // Records whether the picture itself saw a release, so a heard abstention is shown only
        // where a shot is visible.
        val claims = picture.any { it.kind == KeyMomentKind.release }
        _arrow.value = reading(heard, fused.confirmed, claims)
        report()
    }

    /** Tells [onFindings] what the review found. */
    private fun report() {
        val item = subject ?: return
        val notify = onFindings ?: return
        val speed = (arrow as? ArrowSpeedReading.measured)?.flight
            ?.let { flight -> setup?.let { SpeedSample(flight.kmh, it, isFromLibrary) } }
        notify(
            item,
            ClipFindings(
                KeyMoment.makeAShot(moments),
                moments.map { it.kind }.toSet(),
                speed,
                KeyMomentHold.holds(moments).isNotEmpty(),
            ),
        )
    }

    private fun reading(heard: ArrowSoundResult?, fused: ArrowFlight?, claims: Boolean): ArrowSpeedReading {
        // Without a setup, a confirmed flight asks for one. No flight is simply unavailable.
        val setup = setup ?: return if (fused == null)
            ArrowSpeedReading.unavailable
        else
            ArrowSpeedReading.needsSetup
        if (fused == null) {
            // A heard abstention stands only where the picture has a release.
            if (heard is ArrowSoundResult.abstained && claims) return ArrowSpeedReading.abstained(heard.reason)
            return ArrowSpeedReading.unavailable
        }
        // A different setup starts a new session.
        if (sessionSetup != setup) {
            sessionSetup = setup
            session = linkedMapOf()
        }
        // Step one: believability.
        if (fused.kmh !in ArrowSound.believable) {
            return ArrowSpeedReading.abstained(ArrowSoundAbstention.implausible(fused.kmh))
        }
        // Step two: incoherence, against this session's own measurements.
        subject?.url?.let { session[it] = fused.kmh }
        return when (val v = ArrowSound.incoherence(fused.kmh, session.values.toList())) {
            null -> ArrowSpeedReading.measured(fused)
            else -> ArrowSpeedReading.abstained(ArrowSoundAbstention.incoherent(v))
        }
    }

    companion object {
        const val POLL_INTERVAL_MILLIS = 33L

        /** Longest clip, in seconds, walked for moments. */
        const val analysisLimit = 60.0

        /** Whether two frames have the same ratio, within a hundredth. */
        private fun sameShape(a: FrameAspect, b: FrameAspect): Boolean =
            kotlin.math.abs(a.ratio - b.ratio) < 0.01
    }
}
