package evvirel.videodelay.domain

/**
 * The private constructor also makes copy private, so stops only arrive rounded, de-duplicated and
 * sorted.
 */
@ConsistentCopyVisibility
data class CameraLenses private constructor(val stops: List<Double>, val range: ClosedFloatingPointRange<Double>) {
    /** True when the zoom range spans more than a single factor. */
    val isZoomable: Boolean
        get() = range.endInclusive > range.start

    /**
     * With the 1.0..1.0 range every zoom clamps to 1.0.
     */
    fun clamp(zoom: Double): Double = swiftMin(range.endInclusive, swiftMax(range.start, zoom))

    /** The greatest stop at or below the zoom (0.05 tolerance), else the
     * first. */
    fun activeStop(zoom: Double): Double = stops.lastOrNull { it <= zoom + 0.05 } ?: stops[0]

    companion object {
        /**
         * Sorted, de-duplicated at tenth-of-an-x resolution so near-equal native
         * factors (0.5 vs 0.53) aren't shown twice.
         */
        operator fun invoke(stops: List<Double>, range: ClosedFloatingPointRange<Double>): CameraLenses {
            val tidy = stops
                .map { tenths(it) }
                .distinctBy { if (it == 0.0) 0.0 else it } // collapse -0.0
                .sorted()
            // An empty list falls back to one 1.0 stop, so activeStop can always read stops[0].
            return CameraLenses(stops = tidy.ifEmpty { listOf(1.0) }, range = range)
        }

        /** The fallback for a single fixed lens. */
        val single: CameraLenses = CameraLenses(listOf(1.0), 1.0..1.0)

        /** Rounds to the nearest tenth, so 0.5 and 0.5+ε compare equal. */
        fun tenths(value: Double): Double = swiftRounded(value * 10) / 10
    }
}
