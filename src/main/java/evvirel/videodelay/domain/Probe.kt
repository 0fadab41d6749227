package evvirel.videodelay.domain

/**
 * A probe the host has sent and not seen answered.
 */
data class Probe(
    val id: UInt,
    val t0: Long,
)
