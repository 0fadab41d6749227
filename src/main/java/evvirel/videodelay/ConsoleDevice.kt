/*
 * A console device driven by typed lines. init builds a ConsoleState from the settings' device id,
 * the kept pairing code and the chosen cameras, and hands it to ConsoleFacade, which runs over
 * ConsoleEffectInterpreter. handle parses a command into facade calls; a wrong word count returns
 * false, and a bad value throws IllegalArgumentException. Both of those print as malformed;
 * otherwise the facade's state is printed. Between start and stop, a collector prints a one-line
 * wall summary whenever the set of emplacement links changes.
 */
package evvirel.videodelay

import evvirel.videodelay.application.ConsoleEffectInterpreter
import evvirel.videodelay.application.ConsoleFacade
import evvirel.videodelay.application.SettingsStore
import evvirel.videodelay.domain.ConsoleLayout
import evvirel.videodelay.domain.ConsoleState
import evvirel.videodelay.domain.EmplacementID
import evvirel.videodelay.domain.GridSpec
import evvirel.videodelay.domain.Guide
import evvirel.videodelay.domain.Mode
import evvirel.videodelay.domain.NormalizedPoint
import evvirel.videodelay.domain.PairingCode
import evvirel.videodelay.domain.SecondaryEdge
import evvirel.videodelay.domain.TickSpan
import evvirel.videodelay.domain.Ticks
import evvirel.videodelay.stubs.ConsoleLink
import evvirel.videodelay.stubs.ConsoleLocalCameras
import evvirel.videodelay.stubs.ConsoleRings
import evvirel.videodelay.stubs.DeviceOS
import java.io.File
import java.security.SecureRandom
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * The console role: ConsoleFacade over ConsoleEffectInterpreter and the link, ring, camera and OS
 * stand-ins, started from the data folder [home] (device id, pairing code, chosen cameras) and
 * advertising through the shared folder [peers]. [handle] runs one typed command on [scope]'s thread;
 * what the link changes on the wall is printed as it happens.
 */
class ConsoleDevice(
    home: File,
    peers: File,
    private val scope: CoroutineScope,
    private val print: (String) -> Unit,
) {
    /**
     * Monotonic capture clock shared by the link and the facade.
     */
    private val clock: () -> Ticks = { Ticks(System.nanoTime()) }
    private val settings = SettingsStore(FileSettingsRepository(home))
    /**
     * Holds the pairing code and chosen cameras, read once in init and passed to the facade so it
     * can save later changes.
     */
    private val consoleSettings = FileConsoleSettingsRepository(home)
    private val link = ConsoleLink(peers, scope, clock, print)
    private val interpreter = ConsoleEffectInterpreter(link, ConsoleRings(print), ConsoleLocalCameras(scope, print))
    val facade: ConsoleFacade
    private var watching: Job? = null

    init {
        val id = settings.deviceID
        val kept = consoleSettings.load()
        // A kept code is reused. Otherwise a random code from 0 to 9999 is drawn and saved at
        // once, so the console keeps the same code across runs.
        val code = kept.code ?: PairingCode(SecureRandom().nextInt(10_000).toLong())!!
            .also { consoleSettings.save(kept.copy(code = it)) }
        val first = ConsoleState(
            consoleID = id,
            name = "Console " + id.toString().take(4).uppercase(),
            code = code,
            chosenCameras = kept.cameras,
        )
        facade = ConsoleFacade(first, interpreter, clock, scope, settings = consoleSettings)
        val shown = interpreter.announce
        // The earlier handler runs first and the print second, so whatever it showed stays in
        // effect.
        interpreter.announce = { shown?.invoke(it); print("announcement: $it") }
        interpreter.holdDisplayAwake = DeviceOS()::setHeld
    }

    fun start() {
        facade.appeared()
        print("console: ${facade.state}")
        watching = scope.launch {
            // Each state is mapped to its wall line and repeats are dropped. The first line is
            // skipped because start has just printed the full state, so only changes print.
            facade.stateFlow.map(::wall).distinctUntilChanged().drop(1).collect(print)
        }
    }

    fun stop() {
        // The collector is cancelled first so the changes made by disappearing are not printed;
        // the link is closed last.
        watching?.cancel()
        facade.disappeared()
        link.close()
    }

    /** Each emplacement's link: empty, or its state and the camera's name. */
    private fun wall(state: ConsoleState): String = "wall: " + EmplacementID.allCases.joinToString(", ") { id ->
        val link = state.emplacements[id].link
        "$id " + (link.peer?.let { "${link::class.simpleName} ${it.name}" } ?: "empty")
    }

    private val helpLines: List<String> = listOf(
        "discoverable on|off          advertise the console to cameras (its TXT record)",
        "code                         a fresh pairing code (paired cameras are dropped)",
        "payload                      the pairing link a camera scans",
        "disconnect N                 unpair the camera in emplacement N (1-4)",
        "camera on|off [K]            show or hide the console's own camera K (default 1)",
        "rename N NAME                name emplacement N",
        "delay SECONDS                the delay every emplacement shares",
        "nudge SECONDS                push the delay later (+) or earlier (-)",
        "edelay N SECONDS|off         emplacement N's own delay, or back to the shared one",
        "grid N                       toggle emplacement N's grid",
        "density N quarters|fifths|sixths",
        "opacity N VALUE              grid opacity, 0.05 to 0.9",
        "guide add N X1 Y1 X2 Y2      a guide (normalized points) on emplacement N",
        "guide move N ID X1 Y1 X2 Y2  (ID: the guide id or its first characters)",
        "guide colour N ID INDEX",
        "guide remove N ID",
        "guide clear N",
        "mode live|delayed|toggle",
        "layout full|sideBySide|stacked|grid2x2|oneAndTwo trailing|bottom|columnsOfTwo true|false|rowsOfTwo true|false|focus N",
        "focus N|none                 program focus on emplacement N, or back to the wall",
        "feature N                    swap emplacement N with the featured one",
        "proposal accept|dismiss      the proposed layout",
        "session start|end",
        "dismiss                      dismiss the announcement",
        "state                        what the console shows",
        "help",
        "quit",
    )

    /** Runs one typed command, then prints what the console shows. */
    fun handle(line: String) {
        val words = line.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return
        // A false result and an IllegalArgumentException from any reader both end in the same
        // malformed line.
        val done = try { run(words) } catch (_: IllegalArgumentException) { false }
        if (!done) print("? malformed command: '${line.trim()}' (type help)")
        else if (words[0] != "help" && words[0] != "payload") print("console: ${facade.state}")
    }

    private fun run(w: List<String>): Boolean {
        val f = facade
        val n = w.size
        when (w[0]) {
            "discoverable" -> f.setDiscoverable(onOff(w.getOrNull(1)))
            "code" -> f.regenerateCode()
            "payload" -> print(f.pairingPayload?.url?.let { "payload: $it" }
                ?: "payload: none (not discoverable, or every emplacement is taken)")
            "disconnect" -> f.disconnect(slot(w.getOrNull(1)))
            "camera" -> {
                // The camera number is 1-based and defaults to 1; a number past the console's own
                // cameras makes the line malformed.
                val camera = f.state.cameras.getOrNull((w.getOrNull(2)?.toIntOrNull() ?: 1) - 1)
                    ?: throw IllegalArgumentException()
                f.setCamera(camera.id, onOff(w.getOrNull(1)))
            }
            "rename" -> if (n >= 3) f.rename(slot(w[1]), w.drop(2).joinToString(" ")) else return false
            "delay" -> if (n == 2) f.setDelay(TickSpan.seconds(number(w[1]))) else return false
            "nudge" -> if (n == 2) f.nudgeDelay(number(w[1])) else return false
            "edelay" -> if (n == 3) {
                // off clears emplacement N's own delay so it falls back to the shared one.
                f.setDelay(if (w[2] == "off") null else TickSpan.seconds(number(w[2])), slot(w[1]))
            } else return false
            "grid" -> if (n == 2) f.toggleGrid(slot(w[1])) else return false
            "density" -> if (n == 3) {
                // The density must be the exact enum name, e.g. quarters; valueOf throws
                // IllegalArgumentException for anything else.
                f.setGridDensity(GridSpec.Density.valueOf(w[2]), slot(w[1]))
            } else return false
            "opacity" -> if (n == 3) f.setGridOpacity(number(w[2]), slot(w[1])) else return false
            "guide" -> return guide(w)
            "mode" -> when (w.getOrNull(1)) {
                "toggle" -> f.toggleMode()
                else -> f.setMode(Mode.fromRaw(w.getOrNull(1) ?: "") ?: return false)
            }
            "layout" -> f.choose(layout(w.drop(1)) ?: return false)
            "focus" -> f.focus(if (w.getOrNull(1) == "none") null else slot(w.getOrNull(1)))
            "feature" -> f.feature(slot(w.getOrNull(1)))
            "proposal" -> when (w.getOrNull(1)) {
                "accept" -> f.acceptProposal()
                "dismiss" -> f.dismissProposal()
                else -> return false
            }
            "session" -> when (w.getOrNull(1)) {
                "start" -> f.startSession()
                "end" -> f.endSession()
                else -> return false
            }
            "dismiss" -> f.dismissAnnouncement()
            "state" -> Unit
            "help" -> helpLines.forEach(print)
            else -> return false
        }
        return true
    }

    private fun guide(w: List<String>): Boolean {
        val f = facade
        // The emplacement is read first for every subcommand, so a missing or invalid N makes any
        // guide line malformed.
        val at = slot(w.getOrNull(2))
        // Deferred so the guide id is looked up only by the subcommands that name one.
        val id = { guideID(at, w.getOrNull(3)) }
        when (w.getOrNull(1)) {
            "add" -> if (w.size == 7) f.addGuide(Guide(a = point(w[3], w[4]), b = point(w[5], w[6])), at) else return false
            "move" -> if (w.size == 8) f.moveGuide(id(), point(w[4], w[5]), point(w[6], w[7]), at) else return false
            "colour", "color" -> if (w.size == 5) f.setGuideColor(id(), number(w[4]).toLong(), at) else return false
            "remove" -> if (w.size == 4) f.removeGuide(id(), at) else return false
            "clear" -> if (w.size == 3) f.clearGuides(at) else return false
            else -> return false
        }
        return true
    }

    private fun layout(w: List<String>): ConsoleLayout? = when (w.getOrNull(0)) {
        "full" -> ConsoleLayout.full
        "sideBySide" -> ConsoleLayout.sideBySide
        "stacked" -> ConsoleLayout.stacked
        "grid2x2" -> ConsoleLayout.grid2x2
        "oneAndTwo" -> ConsoleLayout.oneAndTwo(SecondaryEdge.valueOf(w.getOrNull(1) ?: ""))
        "columnsOfTwo" -> ConsoleLayout.columnsOfTwo(w.getOrNull(1).toBoolean())
        "rowsOfTwo" -> ConsoleLayout.rowsOfTwo(w.getOrNull(1).toBoolean())
        "focus" -> ConsoleLayout.focus(slot(w.getOrNull(1)))
        else -> null
    }

    private fun guideID(at: EmplacementID, text: String?): Uuid {
        // Lower-cased so a typed prefix matches Uuid's lower-case text. It must start exactly one
        // guide's id on that emplacement; none or several is malformed.
        val prefix = text?.lowercase() ?: throw IllegalArgumentException()
        return facade.state.emplacements[at].guides.guides.map { it.id }
            .singleOrNull { it.toString().startsWith(prefix) } ?: throw IllegalArgumentException()
    }

    /**
     * Strict: only "true" or "false" exactly; any other word, or none, throws.
     */
    private fun String?.toBoolean(): Boolean = this?.toBooleanStrict() ?: throw IllegalArgumentException()

    private fun onOff(word: String?): Boolean = when (word) {
        "on" -> true
        "off" -> false
        else -> throw IllegalArgumentException()
    }

    /**
     * Parses a whole number and maps it through EmplacementID.fromRaw; a non-number or a value
     * with no emplacement is malformed.
     */
    private fun slot(word: String?): EmplacementID =
        word?.toLongOrNull()?.let(EmplacementID::fromRaw) ?: throw IllegalArgumentException()

    private fun number(word: String): Double = word.toDoubleOrNull() ?: throw IllegalArgumentException()

    private fun point(x: String, y: String) = NormalizedPoint(number(x), number(y))
}
