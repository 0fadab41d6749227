package evvirel.videodelay

import evvirel.videodelay.domain.ConsoleAnnouncement
import evvirel.videodelay.domain.EmplacementID
import evvirel.videodelay.domain.EmplacementLink
import evvirel.videodelay.domain.LinkErrorCode
import evvirel.videodelay.domain.SensorPhase
import java.io.File
import java.util.Collections
import java.util.concurrent.Executors
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.test.fail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Jobs 12–15: a console and a camera, as the program composes them, linked over loopback. */
class ConsoleJobsTest {
    @TempDir lateinit var dir: File
    /**
     * One thread for every device call, as in Main, so device state is never touched from two
     * threads at once.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val dispatcher = executor.asCoroutineDispatcher()
    private val scope = CoroutineScope(dispatcher + SupervisorJob())
    /**
     * Synchronized because devices print from their thread while the test thread reads and polls
     * the list.
     */
    private val lines: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val print: (String) -> Unit = { lines += it }
    /**
     * Holds each started device's stop, which close runs on the device thread. A test that stops a
     * device itself removes it here so it is not stopped twice.
     */
    private val started = mutableListOf<() -> Unit>()

    private val peers get() = File(dir, "peers")

    @AfterEach
    fun close() {
        // Devices stop while the executor still runs; only then are the scope cancelled and the
        // thread shut down.
        on { started.forEach { it() } }
        scope.cancel()
        executor.shutdownNow()
    }

    /** Runs on the devices' one thread, as Main hands them every line. */
    private fun <T> on(block: () -> T): T = runBlocking(dispatcher) { block() }

    private fun until(what: String, check: () -> Boolean) {
        // Waits five seconds, polling every 50 ms. The check runs on the device thread, so it
        // reads state between the devices' own steps.
        val deadline = System.nanoTime() + 5_000_000_000L
        while (!on(check)) {
            if (System.nanoTime() > deadline) fail("timed out waiting until $what; printed:\n" + lines.takeLast(30).joinToString("\n"))
            Thread.sleep(50)
        }
    }

    private fun console(): ConsoleDevice = on {
        ConsoleDevice(File(dir, "console"), peers, scope, print).also { it.start(); started += it::stop }
    }

    private fun camera(name: String): CameraDevice = on {
        CameraDevice(File(dir, name), null, peers, scope, print).also { it.start(); started += it::stop }
    }

    /** Looks for consoles, then joins the first listed with [code]. */
    private fun join(camera: CameraDevice, code: String) {
        on { camera.handle("look") }
        // join picks the first listed console, so the list must be filled first.
        until("the console is listed") { camera.sensor.state.consoles.isNotEmpty() }
        on { camera.handle("join $code") }
    }

    private fun ConsoleDevice.code() = facade.state.code.text

    /** What was printed from the [from]th line on. */
    private fun printedSince(from: Int): List<String> = synchronized(lines) { lines.drop(from) }

    /** Job 12. */
    @Test
    fun `a camera joins by the scanned pairing link, is attached and sending, and its quitting frees the emplacement`() {
        val console = console()
        on { console.handle("discoverable on"); console.handle("payload") }
        // This is the pairing link the console prints. single fails if more than one such line was
        // printed.
        val payload = lines.single { it.startsWith("payload: ") }.removePrefix("payload: ")
        val camera = camera("camera")
        on { camera.handle("scan $payload") }

        until("the camera is attached and sending") { camera.capture.state.attachment != null }
        assertEquals(EmplacementID.one, on { camera.capture.state.attachment?.emplacement })
        until("the console's emplacement holds the camera live") {
            val link = console.facade.state.emplacements[EmplacementID.one].link
            link is EmplacementLink.live && link.peer.deviceID == camera.sensor.state.deviceID
        }

        on { camera.stop(); started -= camera::stop }
        // Four free emplacements is the count with no camera attached, as when the console starts.
        until("the emplacement is freed") { console.facade.state.freeCount == 4L }
        assertTrue(console.facade.state.emplacements[EmplacementID.one].link is EmplacementLink.lost)
    }

    /** Job 13. */
    @Test
    fun `a wrong code is refused and five failures inside a minute lock pairing out`() {
        val console = console()
        on { console.handle("discoverable on") }
        val camera = camera("camera")
        // This always differs from the right code in four digits: "1234" gives "1235", and "9999"
        // wraps to "0000".
        val wrong = ((console.code().toInt() + 1) % 10_000).toString().padStart(4, '0')

        repeat(5) { attempt ->
            join(camera, wrong)
            until("attempt ${attempt + 1} is refused") {
                camera.sensor.state.phase == SensorPhase.refused(LinkErrorCode.auth)
            }
        }
        until("the console locks pairing") { console.facade.announcement is ConsoleAnnouncement.pairingLocked }
        assertTrue(lines.any { it.startsWith("announcement: pairingLocked") })

        // Locked out: even the right code is turned away, and no emplacement is taken.
        join(camera, console.code())
        until("the right code is refused too") {
            camera.sensor.state.phase == SensorPhase.refused(LinkErrorCode.auth)
        }
        assertEquals(4L, on { console.facade.state.freeCount })
        assertEquals(null, on { camera.capture.state.attachment })
    }

    /** Job 14. */
    @Test
    fun `a per-emplacement delay reaches that emplacement's ring`() {
        val console = console()
        on { console.handle("discoverable on") }
        val camera = camera("camera")
        join(camera, console.code())
        until("the camera holds emplacement one") {
            console.facade.state.emplacements[EmplacementID.one].link is EmplacementLink.live
        }

        on { console.handle("session start"); console.handle("delay 3") }
        // Only what edelay prints counts, not the earlier "delay 3".
        val mark = lines.size
        on { console.handle("edelay 1 4.5") }
        assertEquals(listOf("rings: setDelay(4.5 s, one)"), printedSince(mark).filter { it.startsWith("rings: setDelay") })
        val back = lines.size
        on { console.handle("edelay 1 off") }
        // Off returns the emplacement to the global 3 s delay, printed as 3.0 s.
        assertEquals(listOf("rings: setDelay(3.0 s, one)"), printedSince(back).filter { it.startsWith("rings: setDelay") })
    }

    /** Job 15, and job 13's memory. */
    @Test
    fun `the console's own camera is shown in an emplacement, and it and the code survive a restart`() {
        val first = console()
        until("the built-in camera is listed") { first.facade.state.cameras.isNotEmpty() }
        val builtIn = on { first.facade.state.cameras.single().id }
        on { first.handle("camera on") }
        until("the built-in camera is live in an emplacement") {
            val link = first.facade.state.emplacements[EmplacementID.one].link
            link is EmplacementLink.live && link.peer.deviceID == builtIn
        }
        val code = first.code()
        // Removed from started so close does not stop it a second time.
        on { first.stop(); started -= first::stop }

        // Same directory, so the second console reads the first one's code and chosen cameras.
        val second = console()
        assertEquals(code, second.code())
        assertEquals(setOf(builtIn), second.facade.state.chosenCameras)
        until("the chosen camera is back in its emplacement") {
            second.facade.state.emplacements[EmplacementID.one].link is EmplacementLink.live
        }

        on { second.handle("camera off") }
        // Turning the camera off frees its emplacement again.
        assertEquals(4L, on { second.facade.state.freeCount })
        assertTrue(lines.any { it.startsWith("cameras: stop(") })
    }
}
