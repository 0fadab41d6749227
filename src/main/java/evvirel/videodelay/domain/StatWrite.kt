/*
 * Bundles events with a claim kind and an optional note. Each Claim names a collection, and
 * fromRaw matches on rawValue, returning null for unknown strings.
 */
package evvirel.videodelay.domain

data class StatWrite(val events: List<StatEvent>, val claim: Claim, val note: String? = null) {
    enum class Claim(val rawValue: String) {
        source("source"),
        sports("sports");

        val collection: String
            get() = when (this) {
                source -> "sources"
                sports -> "sports"
            }

        companion object {
            val allCases: List<Claim> = entries

            fun fromRaw(raw: String): Claim? = entries.find { it.rawValue == raw }
        }
    }
}
