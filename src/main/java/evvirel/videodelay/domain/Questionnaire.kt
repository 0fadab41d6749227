package evvirel.videodelay.domain

/**
 * Decides whether the opt-in questionnaire is asked.
 *
 * Nothing is asked once the stats report has settled; otherwise it is asked when online
 * and put off when not.
 */
object Questionnaire {
    data class Conditions(
        /** Whether the scheduled stats report has completed or permanently failed. */
        val settled: Boolean,
        /** Whether the product could reach its server right now. */
        val online: Boolean,
    )

    enum class Outcome {
        ask,
        notNow,
        nothing,
        ;

        companion object {
            val allCases: List<Outcome> = entries
        }
    }

    fun decide(conditions: Conditions): Outcome =
        when {
            conditions.settled -> Outcome.nothing
            conditions.online -> Outcome.ask
            else -> Outcome.notNow
        }
}
