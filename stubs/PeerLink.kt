// Stands in for: the camera's end of the peer link (SensorLinkPort) — Bonjour browsing and the
// encrypted control channel. Browses the shared folder `peers` for consoles, dials the chosen one on
// 127.0.0.1 and speaks LinkMessage wire lines; the pairing code keys the channel, so a wrong code is
// turned away before any message flows.
package evvirel.videodelay.stubs

import evvirel.videodelay.domain.DiscoveredConsole
import evvirel.videodelay.domain.EmplacementID
import evvirel.videodelay.domain.Hello
import evvirel.videodelay.domain.LinkErrorCode
import evvirel.videodelay.domain.LinkHealth
import evvirel.videodelay.domain.LinkMessage
import evvirel.videodelay.domain.LinkTimeouts
import evvirel.videodelay.domain.PairingCode
import evvirel.videodelay.domain.ProbeAck
import evvirel.videodelay.domain.SensorAttachment
import evvirel.videodelay.domain.SensorEvent
import evvirel.videodelay.domain.SensorLinkPort
import evvirel.videodelay.domain.SensorStatus
import evvirel.videodelay.domain.StartSpec
import evvirel.videodelay.domain.Ticks
import java.io.File
import java.io.IOException
import java.net.Socket
import kotlin.time.Duration.Companion.milliseconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** The camera's end of the peer link: introduces itself with [hello], reports [status] when asked.
 *  Every event reaches the handler on [scope]; [print] gets one line per call (but the tick and health polls). */
class PeerLink(
    private val peers: File,
    private val scope: CoroutineScope,
    private val clock: () -> Ticks,
    private val hello: Hello,
    private val status: () -> SensorStatus,
    private val print: (String) -> Unit,
) : SensorLinkPort {
    /** The emplacement the next dial asks for (a scanned pairing link's slot). */
    var preferred: EmplacementID? = null

    private var handler: (SensorEvent) -> Unit = {}
    private var browsing: Job? = null
    private var dialled: Dial? = null
    private var spec: StartSpec? = null

    /** One dial of a console, touched only on [scope]; its wire once the socket is open. */
    private class Dial(val consoleID: Uuid, val consoleName: String) {
        var wire: PeerWire? = null
        var welcomed = false
    }

    override fun browse(on: Boolean) {
        print("link: browse($on)")
        browsing?.cancel()
        browsing = if (!on) null else scope.launch {
            var last: List<DiscoveredConsole>? = null
            while (isActive) {
                val found = PeerFolder.read(peers).map { DiscoveredConsole(it.record) }
                if (found != last) {
                    last = found
                    handler(SensorEvent.consolesChanged(found))
                }
                delay(500.milliseconds)
            }
        }
    }

    override fun connect(consoleID: Uuid, code: PairingCode) {
        print("link: connect($consoleID)")
        dialled?.let(::end)
        val advert = PeerFolder.read(peers).firstOrNull { it.record.deviceID == consoleID }
        if (advert == null) {
            scope.launch { handler(SensorEvent.linkDropped) }
            return
        }
        val dial = Dial(consoleID, advert.record.name)
        dialled = dial
        val key = PeerWire.keyLine(code, consoleID, preferred?.rawValue)
        preferred = null
        Thread({
            val socket = try {
                Socket(PeerWire.loopback, advert.port)
            } catch (_: IOException) {
                scope.launch { if (dialled === dial) { end(dial); handler(SensorEvent.linkDropped) } }
                return@Thread
            }
            scope.launch {
                val wire = PeerWire(socket, scope, clock)
                if (dialled !== dial) return@launch wire.close()
                dial.wire = wire
                wire.sendLine(key)
                wire.listen("peer-link", { heard(dial, it) }, { closed(dial) })
            }
        }, "peer-link-dial").apply { isDaemon = true }.start()
    }

    override fun disconnect(goodbye: LinkMessage?) {
        print("link: disconnect(saying=$goodbye)")
        dialled?.let { dial -> goodbye?.let { dial.wire?.send(it) }; end(dial) }
    }

    override fun send(message: LinkMessage) {
        print("link: send($message)")
        dialled?.wire?.send(message)
    }

    override fun reportStatus() {
        val report = status()
        print("link: reportStatus($report)")
        dialled?.wire?.send(LinkMessage.status(report))
    }

    override fun arm(attachment: SensorAttachment) {
        print("link: arm(${attachment.emplacement}, ${attachment.spec})")
        spec = attachment.spec
    }

    override fun disarm() {
        print("link: disarm")
        spec = null
    }

    override fun consoleID(service: String): Uuid? =
        PeerFolder.read(peers).firstOrNull { it.service == service }?.record?.deviceID
            .also { print("link: consoleID($service) = $it") }

    override fun health(): LinkHealth = dialled?.takeIf { it.welcomed }?.wire?.health() ?: LinkHealth()

    /** Heartbeats out, and the deadlines of [LinkTimeouts] on what was heard. */
    override fun tick(now: Ticks) {
        val dial = dialled ?: return
        if (dial.wire?.tick(now, established = dial.welcomed) == true) {
            end(dial)
            handler(SensorEvent.linkDropped)
        }
    }

    override fun onEvent(handler: (SensorEvent) -> Unit) {
        print("link: onEvent")
        this.handler = handler
    }

    /** Stops browsing and hangs up. */
    fun close() {
        print("link: close")
        browsing?.cancel()
        dialled?.let(::end)
    }

    private fun heard(dial: Dial, line: String) {
        if (dialled !== dial) return
        val wire = dial.wire ?: return
        if (!wire.keyed) {
            if (line == PeerWire.keyAccepted) {
                wire.keyed = true
                wire.send(LinkMessage.hello(hello))
            }
            return
        }
        val message = LinkMessage.decode(line.encodeToByteArray())
        if (message == null) { print("link: malformed line dropped"); return }
        when (message) {
            is LinkMessage.welcome -> {
                val welcome = message.value
                val emplacement = welcome.emplacement ?: return
                dial.welcomed = true
                wire.send(LinkMessage.ready)
                handler(SensorEvent.welcomed(
                    SensorAttachment(dial.consoleID, dial.consoleName, emplacement, welcome.name, welcome.config)))
            }
            is LinkMessage.reject -> {
                end(dial)
                handler(SensorEvent.refused(message.value))
            }
            is LinkMessage.probe -> {
                val t = clock().nanoseconds / 1000
                wire.send(LinkMessage.probeAck(ProbeAck(message.value.id, message.value.t0, t, t)))
            }
            is LinkMessage.reconfigure -> spec?.let { s ->
                val r = message.value
                handler(SensorEvent.reconfigured(StartSpec(r.mode ?: s.mode, r.width ?: s.width,
                    r.height ?: s.height, r.fps ?: s.fps, r.bitrate ?: s.bitrate)))
            }
            LinkMessage.stop -> {
                end(dial)
                handler(SensorEvent.consoleEnded)
            }
            LinkMessage.heartbeat -> Unit
            else -> print("link: heard $message")
        }
    }

    /** A socket that closes before the key is accepted is a failed authentication. */
    private fun closed(dial: Dial) {
        if (dialled !== dial) return
        end(dial)
        handler(if (dial.wire?.keyed == true) SensorEvent.linkDropped else SensorEvent.refused(LinkErrorCode.auth))
    }

    private fun end(dial: Dial) {
        if (dialled === dial) dialled = null
        dial.wire?.close()
    }
}
