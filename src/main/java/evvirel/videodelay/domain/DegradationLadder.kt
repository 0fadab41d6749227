/*
 * Picks the next Rung: when the current rung is below the ceiling set by thermal level and
 * low-power mode it jumps straight there, and when above it steps one rung toward it only after 60
 * seconds in the rung.
 */
package evvirel.videodelay.domain

object DegradationLadder {
    val dwell: Long = 60L

    fun next(
        current: Rung,
        thermal: ThermalLevel,
        lowPower: Boolean,
        secondsInRung: Long,
    ): Rung {
        val ceiling = this.ceiling(thermal, lowPower)
        if (current < ceiling) return ceiling
        if (current > ceiling && secondsInRung >= dwell) {
            // Steps down one rawValue, stays put if that value has no Rung, and maxOf stops it
            // from passing the ceiling.
            return maxOf(Rung.fromRaw(current.rawValue - 1) ?: current, ceiling)
        }
        return current
    }

    private fun ceiling(thermal: ThermalLevel, lowPower: Boolean): Rung =
        when (thermal) {
            ThermalLevel.nominal -> if (lowPower) Rung.easedBitrate else Rung.full
            ThermalLevel.fair -> if (lowPower) Rung.reducedRate else Rung.easedBitrate
            ThermalLevel.serious -> Rung.reducedRate
            ThermalLevel.critical -> Rung.minimal
        }
}
