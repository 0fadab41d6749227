package evvirel.videodelay.domain

/**
 * The answer to a [Probe]: its id, the host's own `t0` echoed back, and the timestamps
 * `t1` and `t2`.
 */
data class ProbeAck(
    val id: UInt,
    val t0: Long, val t1: Long, val t2: Long,
)
