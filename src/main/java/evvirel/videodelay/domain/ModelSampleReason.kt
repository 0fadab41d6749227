/*
 * Lists the reasons a model sample can carry, each with a string form that fromRaw maps back to
 * its case.
 */
package evvirel.videodelay.domain

/**
 * The reason attached to a model sample.
 */
enum class ModelSampleReason(val rawValue: String) {
    missingImpact("missingImpact"),

    partial("partial"),

    nothingFound("nothingFound"),

    notAnalysed("notAnalysed"),

    debug("debug");

    companion object {
        val allCases: List<ModelSampleReason> = entries

        /**
         * Matching is exact and case-sensitive, and any unmatched string gives null.
         */
        fun fromRaw(raw: String): ModelSampleReason? = entries.firstOrNull { it.rawValue == raw }
    }
}
