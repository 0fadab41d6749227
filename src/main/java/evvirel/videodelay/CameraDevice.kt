/*
 * A camera device driven by typed lines. It builds file-backed stores under the data folder, then
 * the camera, OS, photos and model objects, then the application services, and in init wires their
 * callbacks into one another. Each command becomes a call on CaptureFacade, ClipReview,
 * OverlayStore, TakeGallery, QuestionnaireStore or ModelContribution. After every command, and on
 * each capture-state emission, follow() compares the capture state with the last one it saw. It
 * then opens or closes the review, switches the skeleton and reports usage facts. All output goes
 * through print; start must come before handle, and stop undoes start.
 */
package evvirel.videodelay

import evvirel.videodelay.application.ArrowSpeedReading
import evvirel.videodelay.application.AutoRecordWatcher
import evvirel.videodelay.application.CaptureFacade
import evvirel.videodelay.application.ClipReview
import evvirel.videodelay.application.EffectInterpreter
import evvirel.videodelay.application.ModelContribution
import evvirel.videodelay.application.OverlayStore
import evvirel.videodelay.application.PipelineTelemetry
import evvirel.videodelay.application.PoseTrack
import evvirel.videodelay.application.QuestionnaireStore
import evvirel.videodelay.application.SettingsStore
import evvirel.videodelay.application.SkeletonTelemetry
import evvirel.videodelay.application.TakeGallery
import evvirel.videodelay.application.UsageReporter
import evvirel.videodelay.domain.Activity
import evvirel.videodelay.domain.ArrowSpeedSetup
import evvirel.videodelay.domain.CameraPermission
import evvirel.videodelay.domain.ClipOverlays
import evvirel.videodelay.domain.DayCalendar
import evvirel.videodelay.domain.DiscoverySource
import evvirel.videodelay.domain.FrameAspect
import evvirel.videodelay.domain.FrameRate
import evvirel.videodelay.domain.GridSpec
import evvirel.videodelay.domain.Guide
import evvirel.videodelay.domain.LinkTransport
import evvirel.videodelay.domain.NormalizedPoint
import evvirel.videodelay.domain.Palette
import evvirel.videodelay.domain.Pose
import evvirel.videodelay.domain.RecordingState
import evvirel.videodelay.domain.PhotosVideo
import evvirel.videodelay.domain.ReviewSource
import evvirel.videodelay.domain.ReviewSubject
import evvirel.videodelay.domain.SessionState
import evvirel.videodelay.domain.ShotCommand
import evvirel.videodelay.domain.SocialNetwork
import evvirel.videodelay.domain.StatsSwitch
import evvirel.videodelay.domain.Sport
import evvirel.videodelay.domain.TakeOrigin
import evvirel.videodelay.domain.ThermalLevel
import evvirel.videodelay.domain.TickSpan
import evvirel.videodelay.domain.Ticks
import evvirel.videodelay.domain.VideoQuality
import evvirel.videodelay.stubs.ClipAudioDecoder
import evvirel.videodelay.stubs.ClipPoseModel
import evvirel.videodelay.stubs.DeviceOS
import evvirel.videodelay.stubs.OverlayRenderer
import evvirel.videodelay.stubs.PhotosFolder
import evvirel.videodelay.stubs.SampleQueue
import evvirel.videodelay.stubs.Scene
import evvirel.videodelay.stubs.SceneCamera
import evvirel.videodelay.stubs.StatsLog
import java.io.File
import java.util.TimeZone
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The camera role: the capture screen and everything behind it, created over the data folder
 * [home] and joined to each other and to the device stand-ins. [handle] runs one typed command;
 * everything runs on [scope], whose dispatcher must be single-threaded.
 */
class CameraDevice(
    home: File,
    scene: File?,
    peers: File,
    private val scope: CoroutineScope,
    private val print: (String) -> Unit,
    /** The capture clock the camera stand-in films on; virtual time in tests. */
    clock: () -> Ticks = { Ticks(System.nanoTime()) },
) {
    // Wall-clock seconds since the epoch as a Double, e.g. 1500 ms gives 1.5. It feeds the
    // interpreter, gallery, model and usage reporter, while clock drives only the camera's capture
    // timing.
    private val now: () -> Double = { System.currentTimeMillis() / 1000.0 }

    // The data folder.
    val settings = SettingsStore(FileSettingsRepository(home))
    // The scratch folder is shared: the camera and the overlay renderer write into it, and photos
    // open copies clips into it; start sweeps it.
    val scratch = FileClipScratch(home)
    val takes = FileTakeLibrary(home)
    val guideStore = FileClipGuides(home)
    val analysisStore = FileClipAnalysisStore(home)

    // The device stand-ins.
    val camera = SceneCamera(scene, scratch.folder, clock)
    // One DeviceOS object fills several roles: it is passed more than once to the interpreter and
    // the capture facade, and commands such as thermal, lowpower and permission change it
    // directly.
    val os = DeviceOS()
    val photos = PhotosFolder(File(home, "photos"))
    val decorator = OverlayRenderer(scratch.folder)
    val poseModel = ClipPoseModel()
    val audio = ClipAudioDecoder()
    val stats = StatsLog(home)
    /** The statistics as the settings allow them: on as `usageStats` says. */
    val statsSwitch = StatsSwitch(stats, settings.settings.usageStats)
    // Sample queue kept in the data folder, read and fed by ModelContribution.
    val samples = SampleQueue(home)

    // The application.
    val interpreter = EffectInterpreter(
        camera, camera, decorator, photos, os, os, os, scratch, takes, scope, now,
        note = { print("  · $it") },
    )
    // The capture facade holds the capture state that follow() and showCapture read back after
    // every command.
    val capture = CaptureFacade(settings, os, os, interpreter, scope)
    val overlay = OverlayStore(settings)
    val review = ClipReview(poseModel, audio, guideStore, analysisStore, scope, EmptyCoroutineContext)
    // The gallery's day boundaries use the zone offset taken once here: getOffset gives
    // milliseconds, divided by 1000 into seconds, e.g. UTC+2 gives 7200.0. The offset stays fixed
    // for the life of this object.
    val gallery = TakeGallery(takes, DayCalendar.fixedOffset(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000.0), now)
    val questionnaire = QuestionnaireStore(settings, statsSwitch, os)
    val model = ModelContribution(settings, samples, scope, now = now)
    val usage = UsageReporter(statsSwitch, now)
    val telemetry = PipelineTelemetry(camera, scope)
    val poseTrack = PoseTrack()
    /** The pose the skeleton overlay draws now, null when none is drawn. */
    var drawnPose: Pose? = null
        // Only the skeleton telemetry callback below writes it, so it reflects whatever that
        // callback last delivered.
        private set
    // SkeletonTelemetry reports the pose it draws through this callback, which keeps drawnPose
    // current for the state command.
    val skeleton = SkeletonTelemetry(camera, scope) { drawnPose = it }
    // The watcher reads the camera's pose model and reads capture.take lazily through a lambda. It
    // turns its shot commands into capture calls: open starts an automatic take, close ends one
    // with its reason and time.
    val watcher = AutoRecordWatcher(camera.poseModel, { capture.take }) { command ->
        when (command) {
            is ShotCommand.open -> capture.autoRecordOpened(command.from)
            is ShotCommand.close -> capture.autoRecordClosed(command.reason, command.at)
        }
    }

    // The sensor side: this camera feeding a console.
    val sensor: SensorSide

    /** The capture state last followed, and the review subject it began. */
    private var followed: SessionState? = null
    private var reviewed: ReviewSubject? = null
    // The last capture line printed; showCapture(false) compares against it so an unchanged state
    // is not printed twice.
    private var shownCapture: String? = null
    // The job collecting the capture state flow; launched in start and cancelled at the end of
    // stop.
    private var follower: Job? = null

    // Wires callbacks before start runs anything. sensor is assigned last because it needs capture
    // and the other fields already built.
    init {
        // Evaluated each time the interpreter asks for overlays. It takes the live grid and
        // guides, plus the tracked pose samples only while the skeleton is on, always on the dark
        // palette.
        interpreter.overlays = {
            ClipOverlays(overlay.grid, overlay.guides, if (overlay.isSkeletonOn) poseTrack.samples else emptyList(), Palette.dark)
        }
        interpreter.reviewOverlays = { review.overlays }
        // Any change to the kept takes makes the gallery reread its library, so gallery indices
        // follow the files.
        interpreter.takesChanged = { gallery.reload() }
        // Every announcement is printed as it arrives, then shown.
        val show = interpreter.announce
        // The previous announce handler is kept and still called after the print, so this wrapper
        // adds to it rather than replacing it.
        interpreter.announce = { print("announcement: $it"); show?.invoke(it) }

        review.keepsInGallery = { gallery.keep(it) }
        // Only takes that came from Photos have an item; for any other origin, or an unknown id,
        // the lambda yields null.
        review.photosItem = { id -> (gallery.take(id)?.origin as? TakeOrigin.photos)?.item }
        review.onFindings = { subject, findings -> usage.analysed(subject.url, review.isFromLibrary, findings) }
        // Prints each moment as kind@seconds with two decimals, e.g. a moment at 1_234_000_000 ns
        // shows as @1.23, then hands the settled results to the model contribution.
        review.onSettled = { subject, moments, arrow ->
            print("review: settled, moments ${moments.map { "${it.kind.rawValue}@${seconds(it.at)}" }}, arrow ${describe(arrow)}")
            model.reviewSettled(subject, moments, arrow)
        }
        // A reading is stored on the take in the gallery before it is printed.
        review.onReading = { subject, reading ->
            gallery.record(reading, subject)
            print("review: reading $reading")
        }

        // Telemetry asks the capture facade whether a sync sample is available; the camera's lens
        // and failure events go to the facade as well.
        telemetry.hasSyncSample = { capture.syncSampleAvailable(it) }
        camera.onLenses { capture.lensesChanged(it) }
        camera.onFailure { capture.pipelineFailed(it) }

        // Each skeleton sample reaches the auto-record watcher first, then the pose track that
        // feeds the skeleton overlay.
        skeleton.onSample = { sample ->
            watcher.receive(sample)
            poseTrack.receive(sample)
        }

        // The sensor side shares this device's settings, capture facade and OS, and uses the peers
        // folder to reach a console.
        sensor = SensorSide(settings, peers, scope, capture, os, print)
    }

    /** The device appears: the leftovers swept, the screen and its helpers started. */
    fun start() {
        // Leftover scratch files are swept before the gallery is read and before any capture work
        // can write new ones.
        scratch.sweep()
        gallery.reload()
        // The collector only runs once the thread is free, so the state changes made by appeared()
        // below are also handled by the explicit follow() at the end.
        follower = scope.launch { capture.stateFlow.collect { follow() } }
        capture.appeared()
        telemetry.start()
        usage.appeared()
        model.appeared()
        questionnaire.appeared()
        sensor.start()
        print("camera ready: ${gallery.takes.size} takes in the gallery; type help for the commands")
        // The questionnaire is printed at start only if it is asking; otherwise it appears only
        // through its commands or state.
        if (questionnaire.isAsking) showQuestionnaire()
        follow()
    }

    /** The device goes away: the review closed, the screen sent to the background and gone. */
    fun stop() {
        // Backgrounding first stops telemetry and closes usage. The review is then ended before
        // capture disappears, and the follower is cancelled last, so nothing reacts after the
        // capture has gone.
        foreground(false)
        sensor.stop()
        endReview()
        skeleton.suspend()
        capture.disappeared()
        follower?.cancel()
    }

    /** Runs one typed command; a malformed one prints a line saying so. */
    fun handle(line: String) {
        // Splits on runs of whitespace, e.g. "  delay   3 " becomes [delay, 3]; a blank line does
        // nothing.
        val words = line.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return
        // Only IllegalArgumentException is caught: it comes from bad() and the word readers, or
        // from an unknown command. Any other exception leaves handle.
        try {
            command(words)
        } catch (error: IllegalArgumentException) {
            print("malformed: '${line.trim()}' (${error.message}); type help")
        }
        // follow() runs after every command, malformed or not, so state changes made by a partly
        // run command are still followed.
        follow()
    }

    private fun command(w: List<String>) {
        // The second word, or null; most commands read their argument from it through the word
        // readers below.
        val arg = w.getOrNull(1)
        when (w[0]) {
            "help" -> (help + sensor.helpLines.map { "  $it" }).forEach(print)
            "state" -> state()
            "delay" -> when (arg) {
                "move" -> capture.moveDelay(span(w.getOrNull(2)))
                "commit" -> commitDelay()
                else -> { capture.moveDelay(span(arg)); commitDelay() }
            }.also { showCapture(true) }
            "quality" -> capture.setQuality(quality(arg)).also { showCapture(true) }
            "rate" -> capture.setFrameRate(rate(arg)).also { showCapture(true) }
            "record" -> when (arg) {
                // record starts a take only when none is running; an extra record is ignored. stop
                // calls the same toggle only while one runs.
                null -> if (!capture.state.recording.isRunning) capture.record() else Unit
                "quality" -> capture.setRecordQuality(quality(w.getOrNull(2)))
                "rate" -> capture.setRecordFrameRate(rate(w.getOrNull(2)))
                else -> bad("record, record quality Q or record rate R")
            }.also { showCapture(true) }
            "stop" -> (if (capture.state.recording.isRunning) capture.record() else Unit).also { showCapture(true) }
            "ok" -> capture.acknowledgeClipResult().also { showCapture(true) }
            "zoom" -> capture.setZoom(number(arg)).also { showCapture(true) }
            "switch" -> capture.switchCamera().also { showCapture(true) }
            "activity" -> capture.setActivity(pick<Activity>(arg)).also {
                // Live use is reported from the activity the facade settled on, not from the word
                // typed, so a refused change reports nothing.
                if (capture.state.activity == Activity.framing) usage.usedLive()
                showCapture(true)
            }
            "auto" -> capture.armAutoRecord(onOff(arg)).also { showCapture(true) }
            "save" -> capture.savedReviewedClip().also { showCapture(true) }
            "delete" -> capture.deletedReviewedClip().also { showCapture(true) }
            "dismiss" -> capture.dismissedReview().also { showCapture(true) }
            "layers" -> review.setBurnsLayers(onOff(arg)).also { showReview() }
            "aspect" -> review.setAspect(FrameAspect(number(arg) / number(w.getOrNull(2)))).also { showReview() }
            "pose" -> print("review: pose at ${number(arg)} s: ${review.pose(Ticks(TickSpan.seconds(number(arg)).nanoseconds))}")
            "arrow" -> arrow(w.drop(1))
            "gallery" -> gallery(w.drop(1))
            "photos" -> photos(w.drop(1))
            "grid" -> {
                // A bare grid toggles it; grid on or grid off toggles only when the current state
                // differs, e.g. grid on while on leaves it on.
                if (arg == null || onOff(arg) != overlay.grid.isOn) overlay.toggleGrid()
                // Grid use is reported whenever the grid ends up on, including when it was already
                // on.
                if (overlay.grid.isOn) usage.usedGrid()
                showOverlay()
            }
            "density" -> overlay.setGridDensity(
                GridSpec.Density.fromRaw(number(arg).toLong()) ?: bad("density 4, 5 or 6"),
            ).also { showOverlay() }
            "opacity" -> overlay.setGridOpacity(number(arg)).also { showOverlay() }
            "guide", "guides" -> guides(w.drop(1))
            "skeleton" -> {
                // Same rule as grid: a bare skeleton toggles it, and an explicit on or off toggles
                // only when it differs.
                if (arg == null || onOff(arg) != overlay.isSkeletonOn) overlay.toggleSkeleton()
                if (overlay.isSkeletonOn) usage.usedSkeleton()
                showOverlay()
            }
            "sport" -> questionnaire.toggle(pick<Sport>(arg)).also { showQuestionnaire() }
            "source" -> questionnaire.choose(pick<DiscoverySource>(arg)).also { showQuestionnaire() }
            "network" -> questionnaire.name(if (arg == "none") null else pick<SocialNetwork>(arg)).also { showQuestionnaire() }
            "note" -> {
                // Words after the note kind are rejoined with single spaces, e.g. note source a
                // b gives "a b", then clipped by the store's rule.
                val text = QuestionnaireStore.clipped(w.drop(2).joinToString(" "))
                when (arg) {
                    "source" -> questionnaire.writeSourceNote(text)
                    "sports" -> questionnaire.writeSportsNote(text)
                    else -> bad("note source TEXT or note sports TEXT")
                }
                showQuestionnaire()
            }
            "submit" -> questionnaire.submit().also { showQuestionnaire() }
            "questionnaire" -> when (arg) {
                // A bare questionnaire changes nothing and only prints it.
                null -> Unit
                "dismiss" -> questionnaire.dismissed()
                else -> bad("questionnaire or questionnaire dismiss")
            }.also { showQuestionnaire() }
            "consent" -> when (arg) {
                "accept" -> model.accept()
                "refuse" -> model.refuse()
                "later" -> model.dismissForNow()
                else -> bad("consent accept, refuse or later")
            }.also { showConsent() }
            "contribute" -> model.setParticipates(onOff(arg)).also { showConsent() }
            "thermal" -> os.change(level = pick<ThermalLevel>(arg))
            "lowpower" -> os.change(lowPower = onOff(arg))
            "background" -> foreground(false)
            "foreground" -> foreground(true)
            "lent" -> capture.cameraLent(onOff(arg)).also { showCapture(true) }
            "permission" -> {
                // The OS permission is set before the facade is told, so the facade reads the new
                // value if it asks the OS.
                val permission = pick<CameraPermission>(arg)
                os.permission = permission
                capture.permissionChanged(permission)
                showCapture(true)
            }
            "tap" -> when (arg) {
                "evvirel" -> usage.tappedEvviRel()
                "star" -> usage.tappedStar()
                "store" -> usage.tappedStore()
                else -> bad("tap evvirel, star or store")
            }
            "usage" -> onOff(arg).let { on ->
                settings.update { it.copy(usageStats = on) }
                // The setting is saved, and the live switch is flipped directly so the change
                // takes effect without reloading settings.
                statsSwitch.isOn = on
                print("settings: usage statistics ${if (on) "on" else "off"}")
            }
            else -> if (!sensor.command(w)) throw IllegalArgumentException("unknown command")
        }
    }

    private fun commitDelay() {
        capture.commitDelay()
        // Usage gets the delay the facade settled on after the commit, which need not equal the
        // one typed.
        usage.usedDelay(capture.settledDelay.seconds)
    }

    // Returning to the foreground restarts telemetry and reopens the usage and model sessions.
    // Going to the background stops telemetry and closes usage only; the model is not told.
    private fun foreground(on: Boolean) {
        capture.foregroundChanged(on)
        sensor.foregroundChanged(on)
        if (on) {
            telemetry.start()
            usage.appeared()
            model.appeared()
        } else {
            telemetry.stop()
            usage.disappeared()
        }
        showCapture(true)
    }

    /** `arrow DISTANCE [PHONE-TO-ARCHER [TEMPERATURE [POINT-AHEAD]]]`, or `arrow preview …`. */
    private fun arrow(w: List<String>) {
        // With preview the setup is only measured against the review; without it the setup is
        // saved and applied.
        val previews = w.firstOrNull() == "preview"
        // Every remaining word must be a number; words beyond the fourth are read but ignored. For
        // example, arrow 18 2 gives distance 18 and phone-to-archer 2, with the default
        // temperature and point-ahead.
        val n = (if (previews) w.drop(1) else w).map { number(it) }
        if (n.isEmpty()) bad("arrow DISTANCE [PHONE-TO-ARCHER [TEMPERATURE [POINT-AHEAD]]]")
        val setup = ArrowSpeedSetup(
            n[0],
            n.getOrElse(1) { ArrowSpeedSetup.defaultPhoneToArcher },
            null,
            n.getOrElse(2) { ArrowSpeedSetup.defaultTemperature },
            n.getOrElse(3) { ArrowSpeedSetup.defaultPointAhead },
        )
        if (previews) {
            print("review: preview ${review.preview(setup)}")
            return
        }
        // The setup is saved even with no review open; an open review gets it at once as well.
        settings.update { it.copy(arrowSpeed = setup) }
        print("arrow setup: $setup")
        if (review.subject != null) review.applySetup(setup).also { showReview() }
    }

    private fun gallery(w: List<String>) {
        // Rereading first keeps the numbers typed in line with the list that showGallery last
        // printed.
        gallery.reload()
        when (w.firstOrNull()) {
            null, "list" -> Unit
            "open" -> {
                // Takes are numbered from 1. If the take's file is gone, its subject is null and
                // the line counts as malformed.
                val subject = gallery.subject(indexed(gallery.takes, w.getOrNull(1))) ?: bad("that take's file is gone")
                capture.openedClip(subject)
                // Returns early so an opened take prints the capture state instead of the gallery.
                return showCapture(true)
            }
            "delete" -> gallery.delete(indexed(gallery.takes, w.getOrNull(1)).id)
            "stats" -> {
                print("gallery: stats ${gallery.stats}")
                return
            }
            else -> bad("gallery [list | open N | delete N | stats]")
        }
        showGallery()
    }

    private fun photos(w: List<String>) {
        val clips = photos.clips()
        when (w.firstOrNull()) {
            // Numbered from 1, e.g. "photos: 1. a.mov, 2. b.mov", or "photos: none".
            null, "list" -> print("photos: " + clips.withIndex().joinToString { "${it.index + 1}. ${it.value.name}" }.ifEmpty { "none" })
            "open" -> {
                // Opened as the library hands a clip out: a copy in the scratch folder, discarded on close.
                val clip = indexed(clips, w.getOrNull(1))
                // The clip is read first for its length; a file that cannot be read as a clip
                // makes the line malformed, and nothing is copied.
                val seconds = runCatching { Scene.read(clip).length }.getOrElse { bad("a clip file, not ${clip.name}") }
                // The scratch folder is created if needed. The copy is named photos- plus the clip
                // name, and overwrite replaces a copy left from an earlier open.
                val copy = File(scratch.folder.apply { mkdirs() }, "photos-${clip.name}")
                clip.copyTo(copy, overwrite = true)
                // lastModified is in milliseconds; dividing by 1000 gives the seconds PhotosVideo
                // is built with.
                val video = PhotosVideo(clip.name, clip.lastModified() / 1000.0)
                val subject = ReviewSubject(copy.path, seconds, ReviewSource.photos(video))
                capture.openedClip(subject)
                // If the facade did not move into reviewing this exact subject, e.g. because
                // opening was refused, the copy is deleted at once rather than left in scratch.
                if ((capture.state.recording as? RecordingState.reviewing)?.subject != subject) copy.delete()
                showCapture(true)
            }
            else -> bad("photos [list | open N]")
        }
    }

    /** `guide add X1 Y1 X2 Y2 | move N X1 Y1 X2 Y2 | colour N K | remove N`, `guides clear`:
     *  the reviewed clip's guides while a clip is reviewed, else the live overlay's. */
    private fun guides(w: List<String>) {
        // Decided once per command: while a clip is reviewed, every subcommand edits the review's
        // guides, and otherwise the live overlay's.
        val reviewing = review.subject != null
        val list = if (reviewing) review.guides.guides else overlay.guides.guides
        // Reads two numbers from positions at and at+1, e.g. add 0.1 0.2 0.3 0.4 gives a (0.1,
        // 0.2) and b (0.3, 0.4).
        fun point(at: Int) = NormalizedPoint(number(w.getOrNull(at)), number(w.getOrNull(at + 1)))
        when (w.firstOrNull()) {
            "add" -> {
                // The new guide takes the next colour index of whichever target it joins.
                val index = if (reviewing) review.nextColorIndex else overlay.nextColorIndex
                val guide = Guide(a = point(1), b = point(3), colorIndex = index)
                if (reviewing) review.add(guide) else overlay.add(guide)
                // Guide use is reported only on add.
                usage.usedGuides()
            }
            "move" -> {
                val id = indexed(list, w.getOrNull(1)).id
                // A move is applied and then committed at once, since a typed move has no drag in
                // between.
                if (reviewing) review.moveGuide(id, point(2), point(4)).also { review.commitMove() }
                else overlay.moveGuide(id, point(2), point(4)).also { overlay.commitMove() }
            }
            "colour", "color" -> {
                val id = indexed(list, w.getOrNull(1)).id
                // The colour word is truncated to a whole number, e.g. 2.7 gives 2.
                val index = number(w.getOrNull(2)).toLong()
                if (reviewing) review.setColor(id, index) else overlay.setColor(id, index)
            }
            "remove" -> {
                val id = indexed(list, w.getOrNull(1)).id
                if (reviewing) review.removeGuide(id) else overlay.removeGuide(id)
            }
            "clear" -> if (reviewing) list.forEach { review.removeGuide(it.id) } else overlay.removeAllGuides()
            else -> bad("guide add X1 Y1 X2 Y2 | move N X1 Y1 X2 Y2 | colour N K | remove N, or guides clear")
        }
        if (reviewing) showReview() else showOverlay()
    }

    /**
     * Follows the capture state: the review begun and ended with the reviewed subject, the
     * skeleton drawn and detected as the screen allows, and the usage facts it implies.
     */
    private fun follow() {
        val state = capture.state
        val before = followed
        followed = state
        // The skeleton flags are set before the equality check because the skeleton overlay switch
        // can change while the capture state stays the same.
        skeleton.setDrawing(overlay.isSkeletonOn && state.canShowSkeleton)
        skeleton.setDetecting(state.canAutoRecord)
        // Everything below reacts only to a real change of capture state.
        if (state == before) return
        // On the first follow before is null, so the starting activity is reported once.
        if (before?.activity != state.activity) usage.activityChanged(state.activity)
        // Degradation is reported only between two followed states, never for the first rung.
        if (before != null && state.rung != before.rung) usage.degraded(state.rung)
        // A console connection is reported once, when an attachment appears where there was none.
        if (state.attachment != null && before?.attachment == null) usage.fedAConsole(LinkTransport.localNetwork)
        val recording = state.recording
        // A saved take is reported once per distinct saved value, not on every follow that still
        // shows it.
        if (recording is RecordingState.saved && before?.recording != recording) {
            usage.recorded(recording.seconds, state.activeProfile.framesPerSecond)
        }
        val subject = (recording as? RecordingState.reviewing)?.subject
        // Any change of reviewed subject closes the old review first. A new one is then begun, and
        // a take that went from finishing straight into review is reported as recorded.
        if (subject != reviewed) {
            endReview()
            if (subject != null) {
                if (before?.recording is RecordingState.finishing) {
                    usage.recorded(subject.seconds, state.activeProfile.framesPerSecond)
                }
                beginReview(subject)
            }
        }
        showCapture(false)
    }

    // reviewed is set first so endReview knows a review is open. The review then starts from
    // copies of the live grid and guides and the saved arrow setup, with its layers burnt in and a
    // 16:9 frame.
    private fun beginReview(subject: ReviewSubject) {
        reviewed = subject
        review.begin(subject, overlay.grid, overlay.guides, Palette.dark, true, settings.settings.arrowSpeed)
        review.setBurnsLayers(true)
        review.setAspect(FrameAspect(16.0 / 9.0))
        model.reviewBegan(true)
        if (subject.source.isFromPhotos) usage.imported()
        usage.reviewOpened(review.isFromLibrary)
        print("review: opened ${subject.url} (${subject.seconds} s, ${subject.source})")
        if (model.isAsking) print("consent: may this review's clip help the model? consent accept | refuse | later")
    }

    private fun endReview() {
        // Does nothing without an open review, so stop and follow may both call it.
        if (reviewed == null) return
        reviewed = null
        review.end()
        model.reviewEnded()
        usage.reviewClosed()
        print("review: closed")
    }

    // MARK: - What is shown

    private fun state() {
        showCapture(true)
        if (review.subject != null) showReview()
        showGallery()
        showOverlay()
        showQuestionnaire()
        showConsent()
        // Prints whether a pose is drawn and how many pose samples the track holds, then the
        // sensor side's own description.
        print("telemetry: ${telemetry.snapshot}; skeleton ${if (drawnPose != null) "drawn" else "not drawn"}, ${poseTrack.samples.size} samples tracked")
        print(sensor.describe())
    }

    /** Prints the capture state; unless [always], only when it changed since last printed. */
    private fun showCapture(always: Boolean) {
        val s = capture.state
        val text = "capture: ${s.activity}, ${s.camera} camera, delay ${s.requestedDelay.seconds} s, " +
            "${s.quality.label} at ${s.frameRate.rawValue} fps, record ${s.recordQuality.label} at " +
            "${s.recordFrameRate.rawValue} fps, zoom ${s.zoom}, ${s.recording}, " +
            "auto record ${if (s.autoRecordArmed) "armed" else "off"}, ${s.thermal}${if (s.isLowPower) " low power" else ""}, " +
            "rung ${s.rung}${if (!s.isForeground) ", background" else ""}${if (s.isCameraLent) ", lent" else ""}" +
            (if (s.permission != CameraPermission.granted) ", camera ${s.permission}" else "") +
            (if (s.recording is RecordingState.failed) s.failureDetail?.let { " ($it)" } ?: "" else "") +
            (s.failure?.let { ", failure $it" } ?: "") + (s.attachment?.let { ", sending to ${it.consoleName}" } ?: "")
        // With always false, an identical line is skipped, so follow() prints the capture only
        // when its text changed.
        if (!always && text == shownCapture) return
        shownCapture = text
        print(text)
    }

    // A null progress prints as done; layers means the review's overlays are not empty.
    private fun showReview() = print(
        "review: ${review.subject?.url ?: "nothing"}, moments ${review.moments.map { it.kind.rawValue }}, " +
            "arrow ${describe(review.arrow)}, guides ${review.guides.guides.size}, layers ${review.overlays.isEmpty.not()}, " +
            "progress ${review.progress ?: "done"}${if (review.tooLongToAnalyse) ", too long to analyse" else ""}, setup ${review.setup}",
    )

    private fun showGallery() {
        print("gallery: ${gallery.takes.size} takes (${gallery.recorded.size} recorded, ${gallery.automatic.size} automatic), ${gallery.bytes} bytes")
        // Numbered from 1, the same numbering that gallery open and delete read.
        gallery.takes.forEachIndexed { i, take ->
            print("  ${i + 1}. ${take.seconds} s, ${take.origin}, recorded at ${take.recordedAt}${take.reading?.let { ", $it" } ?: ""}")
        }
    }

    private fun showOverlay() = print("overlays: ${overlay.grid}, ${overlay.guides}, skeleton ${if (overlay.isSkeletonOn) "on" else "off"}")

    private fun showQuestionnaire() = print("questionnaire: ${describeQuestionnaire()}")

    private fun describeQuestionnaire(): String {
        val a = questionnaire.answers
        return "${if (questionnaire.isAsking) "asking" else "not asking"}, settled ${settings.settings.questionnaireSettled}, " +
            "sports ${a.sports}${a.sportsNote?.let { " ($it)" } ?: ""}, source ${a.source}${a.social?.let { " ($it)" } ?: ""}" +
            (a.sourceNote?.let { " ($it)" } ?: "")
    }

    private fun showConsent() = print("consent: ${model.consent}, asking ${model.isAsking}, ${model.clipsSent} clips sent")

    // A measured speed prints with one decimal, e.g. 252.04 gives "252.0 km/h".
    private fun describe(arrow: ArrowSpeedReading): String = when (arrow) {
        is ArrowSpeedReading.measured -> "%.1f km/h".format(arrow.flight.kmh)
        is ArrowSpeedReading.abstained -> "abstained (${arrow.reason})"
        ArrowSpeedReading.needsSetup -> "needs the arrow setup"
        ArrowSpeedReading.unavailable -> "unavailable"
    }

    // Nanoseconds to seconds with two decimals, e.g. 1_234_000_000 gives "1.23".
    private fun seconds(at: Ticks) = "%.2f".format(at.nanoseconds / 1e9)

    // MARK: - Reading the words

    private fun bad(expected: String): Nothing = throw IllegalArgumentException("expected $expected")

    private fun number(word: String?): Double =
        word?.toDoubleOrNull()?.takeIf { it.isFinite() } ?: bad("a number")

    private fun span(word: String?): TickSpan = TickSpan.seconds(number(word))

    private fun onOff(word: String?): Boolean = when (word) {
        "on" -> true
        "off" -> false
        else -> bad("on or off")
    }

    // The number is truncated before lookup, e.g. 1080.5 gives 1080; a value with no VideoQuality
    // is malformed.
    private fun quality(word: String?): VideoQuality =
        VideoQuality.fromRaw(number(word).toLong()) ?: bad("720, 1080 or 2160")

    private fun rate(word: String?): FrameRate =
        FrameRate.fromRaw(number(word).toLong()) ?: bad("30, 60, 120 or 240")

    // Matches an enum name ignoring case, e.g. Framing picks framing. A missing word matches
    // nothing, and the error lists every name.
    private inline fun <reified E : Enum<E>> pick(word: String?): E =
        enumValues<E>().firstOrNull { it.name.equals(word, ignoreCase = true) }
            ?: bad(enumValues<E>().joinToString(", ") { it.name })

    // Reads a 1-based position: 0 or one past the end gives null and a malformed line, and 2.9
    // truncates to the second item.
    private fun <T> indexed(list: List<T>, word: String?): T =
        list.getOrNull(number(word).toInt() - 1) ?: bad("a number from 1 to ${list.size}")

    // Printed by help with the sensor side's lines appended below it, indented.
    private val help = listOf(
        "camera commands:",
        "  delay S | delay move S | delay commit      the delay in seconds (move is live, commit remembers it)",
        "  quality 720|1080|2160, rate 30|60          the delayed view's quality and frame rate",
        "  record quality Q, record rate 30|60|120|240  what a take is filmed at",
        "  zoom X, switch, activity framing|delayed|recording",
        "  record, stop, ok                           record / stop a take; ok acknowledges its result",
        "  auto on|off                                arm or disarm auto record (needs the delayed activity)",
        "  save, delete, dismiss                      the reviewed clip: to Photos decorated, deleted, closed",
        "  layers on|off, aspect W H, pose S          the review: burn its layers, its frame, the pose at S s",
        "  arrow D [TO-ARCHER [TEMP [AHEAD]]]          the arrow setup (metres, C); arrow preview … measures only",
        "  gallery [list|open N|delete N|stats]       the kept takes",
        "  photos [list|open N]                       clips in the Photos folder",
        "  grid [on|off], density 4|5|6, opacity X, skeleton [on|off]",
        "  guide add X1 Y1 X2 Y2 | move N X1 Y1 X2 Y2 | colour N K | remove N, guides clear (the review's while reviewing)",
        "  questionnaire [dismiss], sport NAME, source NAME, network NAME|none, note source|sports TEXT, submit",
        "  consent accept|refuse|later, contribute on|off",
        "  thermal nominal|fair|serious|critical, lowpower on|off, background, foreground, lent on|off,",
        "  permission granted|denied, tap evvirel|star|store",
        "  usage on|off                               whether usage statistics may be sent (remembered)",
        "  state, help, quit",
    )
}
