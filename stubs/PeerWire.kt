// Stands in for: the network under the peer link — Bonjour discovery (a shared folder holding each
// discoverable console's TXT record and TCP port) and the encrypted control channel (TCP on
// 127.0.0.1, one LinkMessage wire line per line, keyed by the pairing code). Used by ConsoleLink
// (the console's end) and PeerLink (the camera's end).
package evvirel.videodelay.stubs

import evvirel.videodelay.domain.ClockEstimate
import evvirel.videodelay.domain.LinkHealth
import evvirel.videodelay.domain.LinkMessage
import evvirel.videodelay.domain.LinkPhase
import evvirel.videodelay.domain.LinkProtocol
import evvirel.videodelay.domain.LinkTimeouts
import evvirel.videodelay.domain.LinkTransport
import evvirel.videodelay.domain.PairingCode
import evvirel.videodelay.domain.TXTRecord
import evvirel.videodelay.domain.Ticks
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.util.Properties
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** What a console advertises in the shared folder: its service name, its TXT record and its port. */
data class PeerAdvert(val service: String, val record: TXTRecord, val port: Int)

/** The shared folder standing in for Bonjour: one file per discoverable console. */
object PeerFolder {
    fun publish(peers: File, advert: PeerAdvert) {
        val props = Properties()
        props["service"] = advert.service
        props["port"] = advert.port.toString()
        advert.record.entries.forEach { (key, value) -> props["txt.$key"] = value }
        peers.mkdirs()
        val temp = File(peers, ".${advert.record.deviceID}.tmp")
        temp.outputStream().use { props.store(it, null) }
        temp.renameTo(file(peers, advert.record.deviceID))
    }

    fun withdraw(peers: File, consoleID: Uuid) {
        file(peers, consoleID).delete()
    }

    /** Every console advertising now, in name order. */
    fun read(peers: File): List<PeerAdvert> =
        (peers.listFiles { f -> f.name.endsWith(".console") } ?: emptyArray()).mapNotNull { f ->
            val props = Properties()
            try { f.inputStream().use { props.load(it) } } catch (_: IOException) { return@mapNotNull null }
            val entries = props.stringPropertyNames().filter { it.startsWith("txt.") }
                .associate { it.removePrefix("txt.") to props.getProperty(it) }
            val record = TXTRecord(entries) ?: return@mapNotNull null
            val port = props.getProperty("port")?.toIntOrNull() ?: return@mapNotNull null
            PeerAdvert(props.getProperty("service") ?: return@mapNotNull null, record, port)
        }.sortedBy { it.record.name }

    private fun file(peers: File, id: Uuid) = File(peers, "$id.console")
}

/**
 * One end of a control channel, touched only on [scope]'s thread but for its reader: wire lines
 * out, lines in read on a thread of its own and handed to [scope], and what the deadlines of
 * [LinkTimeouts] and the link's health are read from (when it opened, last heard and last beat,
 * and how much it heard).
 */
class PeerWire(private val socket: Socket, private val scope: CoroutineScope, private val clock: () -> Ticks) {
    /** Whether the pairing code was accepted: from then on heartbeats flow and lines are LinkMessages. */
    var keyed = false
    private val opened = clock()
    private var lastHeard: Ticks? = null
    private var lastBeat = opened
    private var polled = opened
    private var bytesHeard = 0L

    fun send(message: LinkMessage) {
        message.encoded()?.let { sendLine(it.decodeToString()) }
    }

    fun sendLine(line: String) {
        try {
            socket.getOutputStream().run { write((line + "\n").encodeToByteArray()); flush() }
        } catch (_: IOException) {
            // The reader sees the closed socket and reports it.
        }
    }

    /** Reads lines on its own thread, handing each to [onLine] and then the end to [onClosed] on [scope]. */
    fun listen(name: String, onLine: (String) -> Unit, onClosed: () -> Unit) {
        Thread({
            try {
                val reader = socket.getInputStream().bufferedReader(Charsets.UTF_8)
                while (true) {
                    val line = reader.readLine() ?: break
                    scope.launch {
                        lastHeard = clock()
                        bytesHeard += line.length + 1
                        onLine(line)
                    }
                }
            } catch (_: IOException) {
            }
            close()
            scope.launch { onClosed() }
        }, name).apply { isDaemon = true }.start()
    }

    /** Sends a heartbeat when one is due; true once the channel is dead: not [established] within the
     *  handshake's cap, or silent past the heartbeat deadline. */
    fun tick(now: Ticks, established: Boolean): Boolean {
        if (keyed && now - lastBeat >= LinkTimeouts.heartbeatInterval) {
            send(LinkMessage.heartbeat)
            lastBeat = now
        }
        return if (!established) now - opened > LinkTimeouts.handshake
               else LinkTimeouts.phase(lastHeard, null, now) == LinkPhase.dead
    }

    /** The link's health since the last reading: the local network, the bit rate heard, and [clockEstimate]. */
    fun health(clockEstimate: ClockEstimate? = null): LinkHealth {
        val now = clock()
        val seconds = (now - polled).seconds
        polled = now
        val bits = if (seconds > 0) (bytesHeard * 8 / seconds).toLong() else 0L
        bytesHeard = 0
        return LinkHealth(transport = LinkTransport.localNetwork, bitsPerSecond = bits, clock = clockEstimate)
    }

    fun close() {
        try { socket.close() } catch (_: IOException) {}
    }

    companion object {
        /** The only address the channel listens on or dials. */
        val loopback: InetAddress = InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))

        /** The first line a camera sends: proof that it holds the pairing code, and the slot it asks for. */
        fun keyLine(code: PairingCode, consoleID: Uuid, slot: Long?): String =
            "KEY ${proof(code, consoleID)} ${slot ?: 0}"

        /** The console's answer once the key matches; a wrong key gets the socket closed instead. */
        const val keyAccepted = "KEY OK"

        fun proof(code: PairingCode, consoleID: Uuid): String {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(code.text.encodeToByteArray(), "HmacSHA256"))
            return mac.doFinal((LinkProtocol.keyInfo + consoleID).encodeToByteArray())
                .joinToString("") { "%02x".format(it) }
        }
    }
}
