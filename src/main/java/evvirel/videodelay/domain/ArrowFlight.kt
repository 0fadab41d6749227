package evvirel.videodelay.domain

/**
 * The arrow's flight as read off the two sounds: when it left the bow ([releaseAt]), when it
 * struck the target ([impactAt]), both on the clip's clock, and the speed that makes, in [kmh].
 */
data class ArrowFlight(
    val releaseAt: Ticks,
    val impactAt: Ticks,
    val kmh: Double,
)
