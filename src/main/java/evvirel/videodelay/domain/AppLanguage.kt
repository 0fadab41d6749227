package evvirel.videodelay.domain

/** How UI languages are presented. */
object AppLanguage {

    /** A language's name for itself, capitalized for the picker. */
    fun name(code: String, ownName: String?): String {
        // A language a platform cannot name still gets a usable label.
        val name = ownName ?: code
        // Uppercase the first grapheme cluster so a combining sequence is never split.
        val clusters = Graphemes.clusters(name)
        // With no clusters there is nothing to capitalize, so the name returns unchanged.
        if (clusters.isEmpty()) return name
        // Only the first cluster changes; the rest keep their case.
        return clusters[0].uppercase() + clusters.drop(1).joinToString("")
    }
}
