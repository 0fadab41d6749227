package evvirel.videodelay.domain

/**
 * A link's health timeouts, used to name a silent or dead camera link within
 * seconds rather than leaving it "still connecting".
 */
object LinkTimeouts {
    /** The cap on a handshake. */
    val handshake: TickSpan = TickSpan.seconds(10.0)

    /** How often a link emits a heartbeat on its control channel. */
    val heartbeatInterval: TickSpan = TickSpan.seconds(2.0)

    /** Heartbeat silence past which a link is declared dead. */
    val heartbeatDeadline: TickSpan = TickSpan.seconds(6.0)

    /** Media silence before a connected link is flagged silent — the shared watchdog window. */
    val mediaSilence: TickSpan get() = BufferOccupancy.stallThreshold

    /**
     * Classifies a link from its last control-channel heartbeat and last media frame:
     * handshaking until a heartbeat arrives, dead once heartbeats go quiet past
     * [heartbeatDeadline], silent once frames stop past [mediaSilence] while
     * heartbeats still flow, and up otherwise.
     *
     * @param lastHeartbeat the Monotonic instant of the last heartbeat, or `null`
     *   until the link authenticates.
     * @param lastFrame the Monotonic instant of the last media frame, or `null`
     *   until one arrives.
     * @param now the current Monotonic instant.
     */
    fun phase(lastHeartbeat: Ticks?, lastFrame: Ticks?, now: Ticks): LinkPhase {
        if (lastHeartbeat == null) return LinkPhase.handshaking
        if (now - lastHeartbeat > heartbeatDeadline) return LinkPhase.dead
        if (lastFrame == null) return LinkPhase.up
        return if (now - lastFrame > mediaSilence) LinkPhase.silent(lastFrame) else LinkPhase.up
    }
}
