package evvirel.videodelay.domain

/** Phase of a link session. */
sealed interface LinkPhase {
    data object handshaking : LinkPhase
    data object up : LinkPhase

    /** The link has been quiet since the given tick. */
    data class silent(val since: Ticks) : LinkPhase

    data object dead : LinkPhase
}
