package evvirel.videodelay.domain

import kotlin.ULong

/// How the sensor looks from the console side.
data class SensorStatus(
    val batteryPercent: Long?,
    val thermal: ThermalLevel,
    val encodedFrames: ULong,
    val rotation: Long,
)
