package evvirel.videodelay.domain

/**
 * One arrow speed measurement together with the setup it was taken in.
 * Built through the companion's [Companion.invoke], which rounds every value to a tenth.
 */
@ConsistentCopyVisibility
data class SpeedSample private constructor(
    val kmh: Double,
    val distance: Double,
    val phoneToArcher: Double,
    val phoneToTarget: Double,
    val temperature: Double,
    val pointAhead: Double,
    val fromLibrary: Boolean,
) {
    companion object {
        operator fun invoke(
            kmh: Double,
            setup: ArrowSpeedSetup,
            fromLibrary: Boolean,
        ): SpeedSample = SpeedSample(
            kmh = tenth(kmh),
            distance = tenth(setup.distance),
            phoneToArcher = tenth(setup.phoneToArcher),
            phoneToTarget = tenth(setup.phoneToTarget),
            temperature = tenth(setup.temperatureCelsius),
            pointAhead = tenth(setup.pointAhead),
            fromLibrary = fromLibrary,
        )

        private fun tenth(value: Double): Double = swiftRounded(value * 10) / 10
    }
}
