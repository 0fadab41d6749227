// Stands in for: the network under the peer link — Bonjour discovery (a shared folder holding each
// discoverable console's TXT record and TCP port) and the encrypted control channel (TCP on
// 127.0.0.1, one LinkMessage wire line per line, keyed by the pairing code). Used by ConsoleLink
// (the console's end) and PeerLink (the camera's end).
package evvirel.videodelay.stubs

import evvirel.videodelay.domain.LinkMessage
import evvirel.videodelay.domain.LinkProtocol
import evvirel.videodelay.domain.PairingCode
import evvirel.videodelay.domain.TXTRecord
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.Socket
import java.util.Properties
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.uuid.Uuid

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

/** One end of a control channel: wire lines out (thread-safe), a reader thread in. */
class PeerWire(private val socket: Socket) {
    private val out: OutputStream = socket.getOutputStream()
    /** Bytes heard since the last [takeHeard]. */
    private var heard = 0L

    fun send(message: LinkMessage) {
        message.encoded()?.let { sendLine(it.decodeToString()) }
    }

    @Synchronized
    fun sendLine(line: String) {
        try {
            out.write((line + "\n").encodeToByteArray())
            out.flush()
        } catch (_: IOException) {
            // The reader sees the closed socket and reports it.
        }
    }

    /** Reads lines on its own thread, handing each to [onLine] and the end to [onClosed]. */
    fun listen(name: String, onLine: (String) -> Unit, onClosed: () -> Unit) {
        Thread({
            try {
                val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
                while (true) {
                    val line = reader.readLine() ?: break
                    synchronized(this) { heard += line.length + 1 }
                    onLine(line)
                }
            } catch (_: IOException) {
            }
            close()
            onClosed()
        }, name).apply { isDaemon = true }.start()
    }

    @Synchronized
    fun takeHeard(): Long = heard.also { heard = 0 }

    fun close() {
        try { socket.close() } catch (_: IOException) {}
    }

    companion object {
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
