/*
 * Numbers the setup stops one to five and maps a stored number back to its stop.
 */
package evvirel.videodelay.domain

/** The stop the shooter is on. */
enum class SetupStep(val rawValue: Long) {
    connect(1),
    place(2),
    delay(3),
    act(4),
    review(5);

    companion object {
        val allCases: List<SetupStep> get() = entries

        /**
         * Unknown numbers, such as 0 or 6, give null.
         */
        fun fromRaw(raw: Long): SetupStep? = entries.firstOrNull { it.rawValue == raw }
    }
}
