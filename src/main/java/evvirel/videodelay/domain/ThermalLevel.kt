/*
 * Maps raw numeric values 0 through 3 to named thermal levels.
 */
package evvirel.videodelay.domain

enum class ThermalLevel(val rawValue: Long) {
    nominal(0), fair(1), serious(2), critical(3);

    companion object {
        /**
         * Any unmatched raw value returns null.
         */
        fun fromRaw(raw: Long): ThermalLevel? = entries.firstOrNull { it.rawValue == raw }
    }
}
