package evvirel.videodelay.domain

/**
 * Thermal observer contract. The handler is called with the thermal level
 * and the low-power flag.
 */
interface ThermalPort {
    val level: ThermalLevel
    val isLowPower: Boolean

    /**
     * Handler arguments arrive in order: thermal level, then low-power flag.
     */
    fun observe(handler: (ThermalLevel, Boolean) -> Unit)
}
