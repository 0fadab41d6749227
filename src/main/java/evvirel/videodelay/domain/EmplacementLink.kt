package evvirel.videodelay.domain

/**
 * The link state of one of the four emplacements.
 */
sealed interface EmplacementLink {
    data object empty : EmplacementLink
    data class handshaking(override val peer: PeerIdentity) : EmplacementLink
    data class live(override val peer: PeerIdentity) : EmplacementLink
    data class silent(override val peer: PeerIdentity, val since: Ticks) :
        EmplacementLink

    data class lost(override val peer: PeerIdentity) : EmplacementLink

    val peer: PeerIdentity? get() = null

    val isOccupied: Boolean get() = peer != null

    /**
     * Whether the link is handshaking, live or silent.
     */
    val isHeld: Boolean
        get() = when (this) {
            is handshaking, is live, is silent -> true
            empty, is lost -> false
        }

    /**
     * Whether the link is live or silent.
     */
    val isCarrying: Boolean get() = this is live || this is silent
}
