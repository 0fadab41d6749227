package evvirel.videodelay.domain

/**
 * Health figures for a link; every value is optional or zero by default.
 */
data class LinkHealth(
    val transport: LinkTransport? = null,
    val bitsPerSecond: Long = 0L,
    val framesLostLastMinute: Long = 0L,
    val datagramsLostLastMinute: Long = 0L,
    val datagramsRefusedLastMinute: Long = 0L,
    val clock: ClockEstimate? = null,
    val thermal: ThermalLevel? = null,
    val batteryPercent: Long? = null,
)
