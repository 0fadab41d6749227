// Stands in for: the console's end of the peer link (ConsoleLinkPort) — Bonjour advertising and the
// encrypted control channel. Advertises through the shared folder `peers` while discoverable,
// listens on 127.0.0.1 (an ephemeral port) and speaks LinkMessage wire lines; the pairing code is
// the channel's key, so a camera holding another code fails to authenticate.
package evvirel.videodelay.stubs

import evvirel.videodelay.domain.ClockOffsetEstimator
import evvirel.videodelay.domain.ClockProbe
import evvirel.videodelay.domain.ConsoleEvent
import evvirel.videodelay.domain.ConsoleLinkPort
import evvirel.videodelay.domain.EmplacementID
import evvirel.videodelay.domain.KeyMaterial
import evvirel.videodelay.domain.LinkErrorCode
import evvirel.videodelay.domain.LinkHealth
import evvirel.videodelay.domain.LinkMessage
import evvirel.videodelay.domain.LinkProtocol
import evvirel.videodelay.domain.LinkTimeouts
import evvirel.videodelay.domain.PeerIdentity
import evvirel.videodelay.domain.Probe
import evvirel.videodelay.domain.StartSpec
import evvirel.videodelay.domain.TXTRecord
import evvirel.videodelay.domain.Ticks
import evvirel.videodelay.domain.Welcome
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The console's end of the peer link over loopback TCP, advertised in the folder [peers]. Every
 *  event reaches the handler on [scope]; [print] gets one line per call (but the tick and health polls),
 *  and one for a failed authentication. */
class ConsoleLink(
    private val peers: File,
    private val scope: CoroutineScope,
    private val clock: () -> Ticks,
    private val print: (String) -> Unit,
) : ConsoleLinkPort {
    private val server = ServerSocket(0, 50, PeerWire.loopback)
    private var handler: (ConsoleEvent) -> Unit = {}
    private var identity: KeyMaterial? = null
    private var advert: PeerAdvert? = null
    private val peerLinks = mutableListOf<Peer>()

    /** One camera's control channel, touched only on [scope]. */
    private class Peer(val wire: PeerWire) {
        var preferred: EmplacementID? = null
        var identity: PeerIdentity? = null
        var emplacement: EmplacementID? = null
        var readyAt: Ticks? = null
        var nextProbe: Ticks? = null
        var probes = 0u
        val estimator = ClockOffsetEstimator()
    }

    init {
        Thread({
            while (true) {
                val socket = try { server.accept() } catch (_: IOException) { break }
                scope.launch {
                    val link = Peer(PeerWire(socket, scope, clock))
                    if (server.isClosed) return@launch link.wire.close()
                    peerLinks += link
                    link.wire.listen("console-link-peer", { heard(link, it) }, { closed(link) })
                }
            }
        }, "console-link-accept").apply { isDaemon = true }.start()
    }

    override fun setDiscoverable(on: Boolean, identity: KeyMaterial, record: TXTRecord) {
        print("link: setDiscoverable(on=$on, code=${identity.code.text}, record=$record)")
        this.identity = identity
        if (on) {
            advert = PeerAdvert(record.name, record, server.localPort).also { PeerFolder.publish(peers, it) }
        } else {
            advert = null
            PeerFolder.withdraw(peers, identity.consoleID)
        }
    }

    override fun republish(record: TXTRecord) {
        print("link: republish($record)")
        advert = advert?.copy(record = record)?.also { PeerFolder.publish(peers, it) }
    }

    override fun accept(peer: PeerIdentity, emplacement: EmplacementID, config: StartSpec) {
        print("link: accept(${peer.name}, into=$emplacement, $config)")
        // A camera that hung up before it was let in has left the emplacement it was given.
        val link = pending(peer) ?: run { scope.launch { handler(ConsoleEvent.peerLeft(emplacement)) }; return }
        peerLinks.filter { it !== link && it.emplacement == emplacement }.forEach(::end)
        link.emplacement = emplacement
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        link.wire.send(LinkMessage.welcome(Welcome(emplacement, peer.name, config, salt, advert?.service ?: "", 0L)))
    }

    override fun reject(peer: PeerIdentity, reason: LinkErrorCode) {
        print("link: reject(${peer.name}, $reason)")
        val link = pending(peer) ?: return
        link.wire.send(LinkMessage.reject(reason))
        end(link)
    }

    override fun send(message: LinkMessage, emplacement: EmplacementID) {
        print("link: send($message, to=$emplacement)")
        held(emplacement)?.wire?.send(message)
    }

    override fun disconnect(emplacement: EmplacementID, reason: LinkErrorCode) {
        print("link: disconnect($emplacement, $reason)")
        held(emplacement)?.let { it.wire.send(LinkMessage.stop); end(it) }
    }

    override fun dropAll(reason: LinkErrorCode) {
        print("link: dropAll($reason)")
        peerLinks.toList().forEach { it.wire.send(LinkMessage.stop); end(it) }
    }

    override fun health(emplacement: EmplacementID): LinkHealth =
        held(emplacement)?.let { it.wire.health(it.estimator.estimate) } ?: LinkHealth()

    override fun resolvedService(): String? = advert?.service.also { print("link: resolvedService() = $it") }

    override fun onEvent(handler: (ConsoleEvent) -> Unit) {
        print("link: onEvent")
        this.handler = handler
    }

    /** Heartbeats out, clock probes, and the deadlines of [LinkTimeouts] on what was heard. */
    override fun tick(now: Ticks) {
        for (link in peerLinks.toList()) {
            val ready = link.readyAt
            val next = link.nextProbe
            if (ready != null && next != null && now >= next) probe(link, ready, now)
            if (link.wire.tick(now, established = ready != null)) {
                end(link)
                link.emplacement?.let { handler(ConsoleEvent.heartbeatLost(it)) }
            }
        }
    }

    /** Stops advertising and closes every channel and the listener. */
    fun close() {
        print("link: close")
        identity?.let { PeerFolder.withdraw(peers, it.consoleID) }
        advert = null
        try { server.close() } catch (_: IOException) {}
        peerLinks.toList().forEach(::end)
    }

    private fun heard(link: Peer, line: String) {
        if (link !in peerLinks) return
        val now = clock()
        if (!link.wire.keyed) {
            val words = line.split(" ")
            val key = identity
            if (words.size == 3 && words[0] == "KEY" && key != null &&
                words[1] == PeerWire.proof(key.code, key.consoleID)) {
                link.wire.keyed = true
                link.preferred = words[2].toLongOrNull()?.let(EmplacementID::fromRaw)
                link.wire.sendLine(PeerWire.keyAccepted)
            } else {
                print("link: a camera failed to authenticate (wrong code)")
                end(link)
                handler(ConsoleEvent.peerAuthFailed(now))
            }
            return
        }
        val message = LinkMessage.decode(line.encodeToByteArray())
        if (message == null) { print("link: malformed line dropped"); return }
        val at = link.emplacement
        when (message) {
            is LinkMessage.hello -> {
                val hello = message.value
                if (hello.v != LinkProtocol.version.toLong()) {
                    link.wire.send(LinkMessage.reject(LinkErrorCode.version))
                    end(link)
                    return
                }
                val who = PeerIdentity(hello.id, hello.kind, hello.name)
                link.identity = who
                handler(ConsoleEvent.peerRequestedPairing(who, hello.caps, link.preferred, now))
            }
            LinkMessage.ready -> if (at != null) {
                link.readyAt = now
                handler(ConsoleEvent.peerReady(at))
                probe(link, now, now)
            }
            is LinkMessage.probeAck -> if (at != null) {
                val ack = message.value
                if (link.estimator.add(ClockProbe(ack.t0, ack.t1, ack.t2, now.nanoseconds / 1000))) {
                    link.estimator.estimate?.let { handler(ConsoleEvent.clockEstimated(at, it)) }
                }
            }
            is LinkMessage.status -> if (at != null) handler(ConsoleEvent.peerReported(at, message.value))
            is LinkMessage.error -> if (at != null) handler(ConsoleEvent.peerErrored(at, message.value))
            LinkMessage.stop -> {
                end(link)
                if (at != null) handler(ConsoleEvent.peerLeft(at))
            }
            LinkMessage.heartbeat -> Unit
            else -> print("link: heard $message")
        }
    }

    private fun closed(link: Peer) {
        if (link !in peerLinks) return
        end(link)
        link.emplacement?.let { handler(ConsoleEvent.peerLeft(it)) }
    }

    private fun probe(link: Peer, ready: Ticks, now: Ticks) {
        link.probes += 1u
        link.wire.send(LinkMessage.probe(Probe(link.probes, now.nanoseconds / 1000)))
        link.nextProbe = now + ClockOffsetEstimator.probeInterval(now - ready)
    }

    private fun pending(peer: PeerIdentity): Peer? =
        peerLinks.firstOrNull { it.emplacement == null && it.identity?.deviceID == peer.deviceID }

    private fun held(emplacement: EmplacementID): Peer? = peerLinks.firstOrNull { it.emplacement == emplacement }

    private fun end(link: Peer) {
        peerLinks -= link
        link.wire.close()
    }
}
