package evvirel.videodelay.domain

/**
 * The peer link, owned by the console: discovery, accepting and rejecting
 * peers, and sending frames to the peer bound to an emplacement. Events arrive
 * through the handler registered with [onEvent].
 */
interface ConsoleLinkPort {
    /** Advertise with the given TXT record while [on], using [identity]; stop otherwise. */
    fun setDiscoverable(on: Boolean, identity: KeyMaterial, record: TXTRecord)
    /** Update the advertised record. */
    fun republish(record: TXTRecord)
    fun accept(peer: PeerIdentity, emplacement: EmplacementID, config: StartSpec)
    fun reject(peer: PeerIdentity, reason: LinkErrorCode)
    fun send(message: LinkMessage, emplacement: EmplacementID)
    fun disconnect(emplacement: EmplacementID, reason: LinkErrorCode)
    /** Drop every established link. */
    fun dropAll(reason: LinkErrorCode)
    /** Health of the link for [emplacement]. */
    fun health(emplacement: EmplacementID): LinkHealth
    /** The resolved service, if any, for display. */
    fun resolvedService(): String?
    fun onEvent(handler: (ConsoleEvent) -> Unit)
    fun tick(now: Ticks)
}
