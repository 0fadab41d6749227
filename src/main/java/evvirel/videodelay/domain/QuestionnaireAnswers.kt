package evvirel.videodelay.domain

/**
 * One copy of the questionnaire's answers.
 *
 * The rules live here:
 *  - at most four sports and at most one source;
 *  - a network answer only means something for "Social Media";
 *  - a note is kept only while "Other" is chosen for its question.
 */
class QuestionnaireAnswers(
    source: DiscoverySource? = null,
    social: SocialNetwork? = null,
    sourceNote: String? = null,
    sports: List<Sport> = emptyList(),
    sportsNote: String? = null,
) {
    var source: DiscoverySource? = source
        private set

    /** Invariant: only ever present alongside [DiscoverySource.socialMedia]. */
    var social: SocialNetwork? = if (source == DiscoverySource.socialMedia) social else null
        private set

    var sourceNote: String?
        private set

    /** Up to [maximumSports], in the order chosen. */
    var sports: List<Sport>
        private set

    var sportsNote: String?
        private set

    init {
        this.sourceNote = if (source == DiscoverySource.other) tidied(sourceNote) else null
        this.sports = sports.take(maximumSports)
        this.sportsNote = if (this.sports.contains(Sport.other)) tidied(sportsNote) else null
    }

    /** Choosing a source forgets the previous network pick and any written other. */
    fun choose(source: DiscoverySource?) {
        this.source = source
        social = null
        sourceNote = null
    }

    /** Network names only mean something under "Social Media". */
    fun name(network: SocialNetwork?) {
        if (source != DiscoverySource.socialMedia) return
        social = network
    }

    /**
     * An other-note is kept only while Other is chosen, and is stored tidied.
     */
    fun writeSourceNote(text: String) {
        if (source != DiscoverySource.other) return
        sourceNote = tidied(text)
    }

    /**
     * The same rule as the source's.
     */
    fun writeSportsNote(text: String) {
        if (!sports.contains(Sport.other)) return
        sportsNote = tidied(text)
    }

    // MARK: sports

    val isFull: Boolean get() = sports.size >= maximumSports

    fun contains(sport: Sport): Boolean = sports.contains(sport)

    /** "Prefer not to say" reports nothing rather than withdrawing an answer. */
    fun clearSports() {
        sports = emptyList()
        sportsNote = null
    }

    /**
     * Capped by the model; removing [Sport.other] forgets what was written for it.
     */
    fun toggle(sport: Sport) {
        val index = sports.indexOf(sport)
        if (index >= 0) {
            sports = sports.filterIndexed { i, _ -> i != index }
            if (sport == Sport.other) sportsNote = null
        } else if (!isFull) {
            sports = sports + sport
        }
    }

    // MARK: what gets recorded

    /** Whether nothing was answered. */
    val isEmpty: Boolean get() = source == null && sports.isEmpty()

    /**
     * One write for the source and its network pick, one for the sports, each with its note.
     */
    fun writes(): List<StatWrite> {
        val writes = mutableListOf<StatWrite>()
        source?.let { chosen ->
            val events = mutableListOf(chosen.counter)
            social?.let { events += it.counter }
            writes += StatWrite(events, StatWrite.Claim.source, sourceNote)
        }
        if (sports.isNotEmpty()) {
            writes += StatWrite(sports.map { it.counter }, StatWrite.Claim.sports, sportsNote)
        }
        return writes
    }

    /** A copy holding the same answers. */
    fun copy(): QuestionnaireAnswers =
        QuestionnaireAnswers().also {
            it.source = source
            it.social = social
            it.sourceNote = sourceNote
            it.sports = sports
            it.sportsNote = sportsNote
        }

    override fun equals(other: Any?): Boolean =
        other is QuestionnaireAnswers &&
            other.source == source && other.social == social && other.sourceNote == sourceNote &&
            other.sports == sports && other.sportsNote == sportsNote
    override fun hashCode(): Int = listOf(source, social, sourceNote, sports, sportsNote).hashCode()
    override fun toString(): String =
        "QuestionnaireAnswers(source=$source, social=$social, sourceNote=$sourceNote, sports=$sports, sportsNote=$sportsNote)"

    companion object {
        const val maximumSports = 4
        const val maximumNoteLength = 60

        /** Collapses every run of whitespace to one space, trims the ends, and keeps at most 60 Unicode clusters. */
        internal fun tidied(text: String?): String? {
            if (text == null) return null
            val words = mutableListOf<String>()
            val word = StringBuilder()
            for (cluster in Graphemes.clusters(text)) {
                if (TextFolding.isWhiteSpace(Graphemes.codePoints(cluster).first())) {
                    if (word.isNotEmpty()) words += word.toString()
                    word.clear()
                } else {
                    word.append(cluster)
                }
            }
            if (word.isNotEmpty()) words += word.toString()
            val line = words.joinToString(" ")
            if (line.isEmpty()) return null
            return Graphemes.clusters(line).take(maximumNoteLength).joinToString("")
        }
    }
}
