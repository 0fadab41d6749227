/*
 * Drives the camera's sensor state machine. Every event, whether from typed commands, the peer
 * link or the timer, passes through send, which runs reduce on the current state, stores the new
 * state and hands the resulting effects to the interpreter. The interpreter acts on the link and
 * calls back: attachment changes go to capture, haptics to the haptic port, announcements to
 * print, and link events re-enter send. start must follow construction to announce the device and
 * launch the ticker. stop cancels the ticker, sends disappeared and closes the link.
 */
package evvirel.videodelay

import evvirel.videodelay.application.CaptureFacade
import evvirel.videodelay.application.SensorEffectInterpreter
import evvirel.videodelay.application.SettingsStore
import evvirel.videodelay.domain.CameraFacing
import evvirel.videodelay.domain.CaptureFormat
import evvirel.videodelay.domain.DeviceKind
import evvirel.videodelay.domain.FrameRate
import evvirel.videodelay.domain.HapticPort
import evvirel.videodelay.domain.Hello
import evvirel.videodelay.domain.PairingCode
import evvirel.videodelay.domain.PairingPayload
import evvirel.videodelay.domain.SensorCapabilities
import evvirel.videodelay.domain.SensorEvent
import evvirel.videodelay.domain.SensorState
import evvirel.videodelay.domain.SensorStatus
import evvirel.videodelay.domain.Ticks
import evvirel.videodelay.domain.VideoQuality
import evvirel.videodelay.domain.reduce
import evvirel.videodelay.stubs.PeerLink
import java.io.File
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The camera role's sensor side: folds the link's and the user's [SensorEvent]s through the sensor
 * `reduce`, performs the effects with [SensorEffectInterpreter] over the peer link stand-in (consoles
 * found in the shared folder [peers]), ticks it and samples its health; attachment reaches [capture],
 * haptics [haptics], announcements [print]. Everything runs on [scope]'s thread.
 */
class SensorSide(
    settings: SettingsStore,
    peers: File,
    private val scope: CoroutineScope,
    private val capture: CaptureFacade,
    haptics: HapticPort,
    private val print: (String) -> Unit,
) {
    /**
     * Monotonic nanoTime ticks; they measure elapsed time, not wall-clock time.
     */
    private val clock: () -> Ticks = { Ticks(System.nanoTime()) }
    /**
     * Replaced only inside send, so every change passes through reduce.
     */
    var state: SensorState
        private set
    val link: PeerLink
    val interpreter: SensorEffectInterpreter
    private var ticker: Job? = null

    init {
        val id = settings.deviceID
        // The display name takes the first four characters of the id's string form, upper-cased,
        // so an id beginning 3fa8 shows as Camera 3FA8.
        state = SensorState(deviceID = id, deviceName = "Camera " + id.toString().take(4).uppercase())
        // Offers each quality paired with every frame rate that quality allows, as a width, height
        // and rate.
        val formats = VideoQuality.entries.flatMap { q ->
            FrameRate.entries.filter { it.isOffered(q) }.map { CaptureFormat(q.width, q.height, it.rawValue) }
        }
        val hello = Hello(id, DeviceKind.other, state.deviceName, SensorCapabilities(formats, CameraFacing.allCases))
        // The status lambda reads capture and state each time the link calls it, so it reports the
        // current thermal state and rotation, not the values at construction.
        link = PeerLink(peers, scope, clock, hello,
            { SensorStatus(null, capture.state.thermal, 0uL, state.rotation) }, print)
        interpreter = SensorEffectInterpreter(link)
        interpreter.attachmentChanged = { capture.attachedToConsole(it) }
        interpreter.haptics = { haptics.play(it) }
        interpreter.announce = { print("announcement: $it") }
        // Link events are routed back through send, so they update state the same way user
        // commands do.
        interpreter.onLinkEvent { send(it) }
    }

    /** Appears and starts the beat: health every half second, the clock every second. */
    fun start() {
        send(SensorEvent.appeared)
        // Cancelling any earlier ticker keeps a second start from running two beats at once.
        ticker?.cancel()
        ticker = scope.launch {
            var half = 0
            while (isActive) {
                delay(500.milliseconds)
                half += 1
                send(SensorEvent.healthSampled(interpreter.health()))
                // half counts half-second steps. Health is sampled at every step; on even steps (1
                // s, 2 s, and so on) the interpreter is ticked and secondElapsed is sent with the
                // same timestamp.
                if (half % 2 == 0) {
                    val now = clock()
                    interpreter.tick(now)
                    send(SensorEvent.secondElapsed(now))
                }
            }
        }
    }

    fun stop() {
        ticker?.cancel()
        ticker = null
        // disappeared is reduced and its effects performed before the link is closed, so those
        // effects still find the link open.
        send(SensorEvent.disappeared)
        link.close()
    }

    /** Going to the background ends the link; the user joins again on return. */
    fun foregroundChanged(isForeground: Boolean) = send(SensorEvent.foregroundChanged(isForeground))

    /** What the sensor shows: its state. */
    fun describe(): String = "sensor: $state"

    val helpLines: List<String> = listOf(
        "look [off]                   look for consoles (the list shows in the sensor state)",
        "join CODE [K]                join console K of the list (default 1) with its four-digit code",
        "scan LINK                    join by a scanned pairing link (videodelay://pair?...)",
        "leave                        leave the console",
        "rotate DEGREES               the device turned (reported to the console)",
        "status                       the sensor's state",
    )

    /** Runs a sensor command; false when [words] is not one. */
    fun command(words: List<String>): Boolean {
        when (words.firstOrNull()) {
            "look" -> when (words.getOrNull(1)) {
                null -> send(SensorEvent.userOpenedPicker)
                "off" -> send(SensorEvent.userClosedPicker)
                else -> return malformed(words)
            }
            "join" -> {
                // join needs a code. The optional K is 1-based, so "join 1234 2" picks the second
                // entry of state.consoles. A K that is not a number is malformed, and a missing K
                // means 1.
                val code = words.getOrNull(1)?.let { PairingCode(it) } ?: return malformed(words)
                val index = words.getOrNull(2)?.let { it.toIntOrNull() ?: return malformed(words) } ?: 1
                val console = state.consoles.getOrNull(index - 1)
                // An out-of-range index, including 0 or a negative one, prints a note and counts
                // as handled, not as malformed.
                if (console == null) {
                    print("sensor: no console $index in the list (type look, then status)")
                    return true
                }
                send(SensorEvent.userChoseConsole(console.id, code))
            }
            "scan" -> {
                val payload = words.getOrNull(1)?.let { PairingPayload(it) } ?: return malformed(words)
                // The scanned service name must match a console the interpreter knows; otherwise
                // nothing is sent.
                val console = interpreter.consoleID(payload.service)
                if (console == null) {
                    print("sensor: no console advertises '${payload.service}'")
                    return true
                }
                // The preferred emplacement is set on the link before scanned is reduced, so the
                // effects of that event see it.
                link.preferred = payload.emplacement
                send(SensorEvent.scanned(payload, console))
            }
            "leave" -> send(SensorEvent.userDisconnected)
            "rotate" -> send(SensorEvent.rotationChanged(
                words.getOrNull(1)?.toLongOrNull() ?: return malformed(words)))
            "status" -> Unit
            else -> return false
        }
        // Every command that falls through, status included, ends by printing the state; the early
        // returns above skip this.
        print(describe())
        return true
    }

    /**
     * Returns true so the caller treats the words as a handled sensor command, not an unknown one.
     */
    private fun malformed(words: List<String>): Boolean {
        print("? malformed command: '${words.joinToString(" ")}' (type help)")
        return true
    }

    private fun send(event: SensorEvent) {
        // The new state is stored before the effects are performed, so anything the effects cause
        // reads the updated state.
        val (next, effects) = reduce(state, event)
        state = next
        interpreter.perform(effects)
    }
}
