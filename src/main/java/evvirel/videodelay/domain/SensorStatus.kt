package evvirel.videodelay.domain

/** How the sensor looks from the console side. */
data class SensorStatus(
    val batteryPercent: Long?,
    val thermal: ThermalLevel,
    val encodedFrames: ULong,
    val rotation: Long,
)
