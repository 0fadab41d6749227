package evvirel.videodelay.domain

/**
 * The user's choice about providing training samples.
 *
 * One of three states, never a bool, because "asked and declined" is a
 * different fact from "never asked".
 */
enum class ModelConsent(val rawValue: String) {
    undecided("undecided"),

    accepted("accepted"),

    refused("refused");

    companion object {
        val allCases: List<ModelConsent> = entries

        fun fromRaw(raw: String): ModelConsent? = entries.firstOrNull { it.rawValue == raw }
    }
}
