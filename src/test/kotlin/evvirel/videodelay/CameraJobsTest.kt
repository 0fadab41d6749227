package evvirel.videodelay

import evvirel.videodelay.application.ArrowSpeedReading
import evvirel.videodelay.domain.ArrowSoundAbstention
import evvirel.videodelay.domain.ClipEnd
import evvirel.videodelay.domain.ClipFailure
import evvirel.videodelay.domain.FrameRate
import evvirel.videodelay.domain.GridSpec
import evvirel.videodelay.domain.KeyMomentKind
import evvirel.videodelay.domain.ModelConsent
import evvirel.videodelay.domain.Readiness
import evvirel.videodelay.domain.RecordingState
import evvirel.videodelay.domain.ReviewSource
import evvirel.videodelay.domain.Rung
import evvirel.videodelay.domain.ShotCloseReason
import evvirel.videodelay.domain.SessionState
import evvirel.videodelay.domain.TakeOrigin
import evvirel.videodelay.domain.TickSpan
import evvirel.videodelay.domain.Ticks
import evvirel.videodelay.domain.VideoQuality
import evvirel.videodelay.stubs.Scene
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Jobs 1–11: the camera role as the program composes it ([CameraDevice]), driven by typed
 * commands on the example scene, on virtual time.
 */
class CameraJobsTest {
    @TempDir lateinit var dir: File
    private val scene = File("stubs/scene.json")
    private val lines = mutableListOf<String>()

    private val home get() = File(dir, "home")

    /** A camera over [home] filming [filmed], started, its clock the test's virtual time. */
    private fun TestScope.camera(home: File = this@CameraJobsTest.home, filmed: File? = scene): CameraDevice =
        CameraDevice(home, filmed, File(dir, "peers"), backgroundScope, { lines += it }) {
            Ticks(testScheduler.currentTime * 1_000_000)
        }.also { it.start(); runCurrent() }

    private fun TestScope.wait(seconds: Double) {
        advanceTimeBy((seconds * 1000).toLong())
        runCurrent()
    }

    private fun TestScope.type(device: CameraDevice, vararg commands: String) {
        commands.forEach { device.handle(it); runCurrent() }
    }

    /** Films a manual take in the recording activity; stopping it opens it for review, which settles. */
    private fun TestScope.shootTake(device: CameraDevice) {
        type(device, "activity recording")
        wait(1.0)
        type(device, "record")
        wait(7.0)
        type(device, "stop")
        wait(2.0)
    }

    private fun File.files(): List<File> = listFiles()?.filter { it.isFile }.orEmpty()

    @Test
    fun `job 1 - the delayed view follows its commands, the heat and the background, and the next launch remembers`() = runTest {
        val camera = camera()
        type(camera, "activity delayed", "quality 1080", "rate 60", "delay move 4", "zoom far")
        assertEquals(1, lines.count { it.startsWith("malformed:") })
        assertEquals(SessionState.defaultDelay.seconds, camera.settings.settings.delaySeconds)
        type(camera, "delay commit")
        assertEquals(4.0, camera.settings.settings.delaySeconds)
        type(camera, "delay 600")
        val longest = camera.capture.state.longestDelay
        assertTrue(longest < TickSpan.seconds(600.0))

        type(camera, "thermal critical")
        wait(30.0)
        assertTrue("announcement: thermalCritical" in lines)
        assertTrue(camera.capture.state.rung > Rung.full)
        type(camera, "background")
        assertFalse(camera.camera.snapshot().isRunning)
        type(camera, "foreground")
        assertTrue(camera.camera.snapshot().isRunning)

        val next = camera()
        assertEquals(longest, next.capture.state.requestedDelay)
        assertEquals(VideoQuality.p1080, next.capture.state.quality)
        assertEquals(FrameRate.fps60, next.capture.state.frameRate)
    }

    @Test
    fun `job 2 - a manual take is kept and reviewed, saved decorated to Photos, and a refused write is a clip failure`() = runTest {
        val camera = camera()
        shootTake(camera)
        val take = camera.gallery.recorded.single()
        assertEquals(ReviewSource.gallery(take.id), camera.review.subject?.source)

        type(camera, "guide add 0.1 0.8 0.9 0.8", "save")
        wait(1.0)
        val saved = File(home, "photos").files().single().readText()
        assertTrue("\"overlays\"" in saved && "\"guides\":{\"guides\":[{" in saved)
        type(camera, "dismiss")

        // The disk refuses the next clip: where scratch clips go is a file.
        camera.scratch.folder.deleteRecursively()
        camera.scratch.folder.writeText("")
        shootTake(camera)
        assertEquals(RecordingState.failed(ClipFailure.writeFailed), camera.capture.state.recording)
    }

    @Test
    fun `job 2 - an automatic take shorter than the minimum is discarded`() = runTest {
        // Nobody in view, so only this test opens and closes the take, as the watcher would.
        val camera = camera(filmed = null)
        type(camera, "activity delayed", "delay 1", "auto on")
        wait(2.0)
        val from = camera.camera.presentationTicks()!!
        camera.capture.autoRecordOpened(from)
        wait(1.0)
        camera.capture.autoRecordClosed(ShotCloseReason.gestureEnded, ClipEnd.at(from + TickSpan.seconds(1.0)))
        wait(1.0)
        assertEquals(RecordingState.idle, camera.capture.state.recording)
        assertTrue(camera.gallery.takes.isEmpty())
        assertTrue(camera.scratch.folder.files().isEmpty())
    }

    @Test
    fun `job 3 - auto record opens and closes a take on the archer's shot, kept in the automatic tab and Photos`() = runTest {
        val camera = camera()
        type(camera, "activity delayed", "delay 1", "auto on")
        wait(12.0)
        assertEquals(1, camera.watcher.opens)
        assertEquals(1, camera.watcher.closes)
        assertEquals(TakeOrigin.automatic, camera.gallery.automatic.single().origin)
        assertEquals(1, File(home, "photos").files().size)
    }

    @Test
    fun `job 4 - the review finds the moments and the arrow's speed, and keeps its guides and analysis`() = runTest {
        val camera = camera()
        type(camera, "arrow 18")
        shootTake(camera)
        assertEquals(
            listOf(KeyMomentKind.setup, KeyMomentKind.anchor, KeyMomentKind.release, KeyMomentKind.impact),
            camera.review.moments.map { it.kind },
        )
        // The thwack comes 0.36 s after the pop; less the 16 m the sound travels further, the
        // arrow flew 17.4 m in that time.
        val setup = camera.settings.settings.arrowSpeed!!
        val kmh = setup.flown / (0.36 - setup.soundLag) * 3.6
        assertEquals(kmh, (camera.review.arrow as ArrowSpeedReading.measured).flight.kmh, 1.0)
        // 60 m in the same time is faster than any arrow.
        type(camera, "arrow 60")
        assertTrue((camera.review.arrow as ArrowSpeedReading.abstained).reason is ArrowSoundAbstention.implausible)

        // Opened again, the kept analysis gives the picture's moments before any time passes, with the guides.
        type(camera, "guide add 0.2 0.1 0.2 0.9", "dismiss", "gallery open 1")
        assertEquals(1, camera.review.guides.guides.size)
        assertNull(camera.review.progress)
        assertTrue(KeyMomentKind.anchor in camera.review.moments.map { it.kind })
        type(camera, "delete")
        assertTrue(camera.gallery.takes.isEmpty())
    }

    @Test
    fun `job 5 - a Photos clip with moments is reviewed and kept in the gallery`() = runTest {
        File(home, "photos").apply { mkdirs() }.resolve("archer.json")
            .writeText(Scene.read(scene).clip(1.0, 7.0).toString())
        val camera = camera()
        type(camera, "photos open 1")
        wait(2.0)
        assertTrue(camera.review.isFromLibrary)
        assertEquals(TakeOrigin.photos("archer.json"), camera.gallery.takes.single().origin)
        type(camera, "dismiss")
        assertTrue(camera.scratch.folder.files().isEmpty())
    }

    @Test
    fun `job 6 - the gallery lists the takes with their readings and statistics after a restart, and deletes`() = runTest {
        val camera = camera()
        type(camera, "arrow 18")
        shootTake(camera)
        type(camera, "dismiss")

        val next = camera()
        val reading = next.gallery.recorded.single().reading
        assertNotNull(reading?.kmh)
        assertEquals(reading.kmh!!, next.gallery.stats?.best?.kmh)
        assertTrue(next.gallery.bytes > 0)
        type(next, "gallery delete 1")
        assertTrue(next.gallery.takes.isEmpty())
    }

    @Test
    fun `job 7 - the overlays are remembered by the next launch`() = runTest {
        val camera = camera()
        type(
            camera, "grid on", "density 5", "opacity 0.3",
            "guide add 0.1 0.5 0.9 0.51", "guide add 0.5 0.1 0.5 0.9", "guide move 2 0.4 0.1 0.4 0.9",
            "guide colour 2 3", "guide remove 1", "skeleton on",
        )
        val next = camera()
        assertEquals(GridSpec(true, GridSpec.Density.fifths, 0.3), next.overlay.grid)
        val guide = next.overlay.guides.guides.single()
        assertEquals(0.4, guide.a.x)
        assertEquals(3L, guide.colorIndex)
        assertTrue(next.overlay.isSkeletonOn)
    }

    @Test
    fun `job 8 - the pipeline snapshot is published and the skeleton drawn while on`() = runTest {
        val camera = camera()
        type(camera, "activity delayed", "delay 4", "skeleton on")
        wait(6.0)
        // The delayed view runs 4 s behind: the published snapshot says the ring holds it.
        assertEquals(Readiness.ready(TickSpan.seconds(4.0)), camera.telemetry.snapshot.readiness)
        assertNotNull(camera.drawnPose)
        type(camera, "skeleton off")
        assertNull(camera.drawnPose)
    }

    @Test
    fun `job 9 - the questionnaire is asked once, its notes clipped, filed once`() = runTest {
        val camera = camera()
        assertTrue(camera.questionnaire.isAsking)
        type(camera, "submit")
        assertFalse(camera.questionnaire.isAsking)
        assertFalse(camera.settings.settings.questionnaireSettled)

        type(camera, "sport archery", "sport other", "note sports " + "é".repeat(70), "source socialMedia", "network instagram")
        assertEquals(60, camera.questionnaire.answers.sportsNote?.length)
        type(camera, "submit")
        assertTrue(camera.settings.settings.questionnaireSettled)
        assertEquals(1, File(home, "stats.log").readLines().count { " submit " in it })
        assertFalse(camera().questionnaire.isAsking)
    }

    @Test
    fun `job 10 - an accepted review is queued and sent, and the count kept`() = runTest {
        // A take with nobody in it: its moments leave the model something to learn.
        val camera = camera(filmed = null)
        shootTake(camera)
        assertTrue(camera.model.isAsking)
        type(camera, "consent accept")
        wait(1.0)
        assertEquals(ModelConsent.accepted, camera.settings.settings.modelConsent)
        assertEquals(1, File(home, "samples/sent").files().size)
        assertEquals(1L, camera().settings.settings.modelClipsSent)
    }

    @Test
    fun `job 11 - the session's use reaches the statistics log`() = runTest {
        val camera = camera()
        type(camera, "arrow 18")
        shootTake(camera)
        type(camera, "dismiss", "tap star")
        camera.stop()
        runCurrent()
        val log = File(home, "stats.log").readText()
        for (word in listOf("appeared", "rec10", "shotsRecord", "speed SpeedSample", "starTap", "record30s", "disappeared")) {
            assertTrue(word in log, "$word in\n$log")
        }

        type(camera(), "usage off", "tap evvirel")
        type(camera(), "tap store")
        val after = File(home, "stats.log").readText()
        assertFalse("evvirelTaps" in after || "storeTaps" in after, after)
    }

    @Test
    fun `a damaged settings file starts with the defaults, and the next change is saved`() = runTest {
        File(home.apply { mkdirs() }, "settings.json").writeText("{\"delaySeconds\": 4, \"quality\": ")
        val camera = camera()
        assertEquals(SessionState.defaultDelay, camera.capture.state.requestedDelay)
        assertEquals(VideoQuality.p720, camera.capture.state.quality)
        type(camera, "delay 3")
        assertEquals(TickSpan.seconds(3.0), camera().capture.state.requestedDelay)
    }
}
