package evvirel.videodelay.domain

/**
 * The carrier for an emplacement's media channel.
 */
enum class LinkTransport {
    /** A direct peer-to-peer link. */
    peerToPeer,

    /** A link over the local network. */
    localNetwork,
}
