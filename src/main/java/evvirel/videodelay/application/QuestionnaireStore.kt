package evvirel.videodelay.application

import evvirel.videodelay.domain.DiscoverySource
import evvirel.videodelay.domain.Graphemes
import evvirel.videodelay.domain.Questionnaire
import evvirel.videodelay.domain.QuestionnaireAnswers
import evvirel.videodelay.domain.ReachabilityPort
import evvirel.videodelay.domain.SocialNetwork
import evvirel.videodelay.domain.Sport
import evvirel.videodelay.domain.StatsPort
import evvirel.videodelay.domain.StoredSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The opening questionnaire's lifecycle, reduced to data. The domain's [Questionnaire.decide]
 * says whether a pass should ask, withhold for now, or stand down; this store acts on that
 * verdict, holds the in-progress answers, and files or discards them. Only a filed response
 * settles the questionnaire.
 */
class QuestionnaireStore(
    private val settings: SettingsStore,
    private val stats: StatsPort,
    private val reachability: ReachabilityPort,
) {

    private val _isAsking: MutableStateFlow<Boolean> = MutableStateFlow(false)

    /** Whether the questionnaire sheet should be shown. Observed by the host UI. */
    val isAskingFlow: StateFlow<Boolean> = _isAsking.asStateFlow()

    private val _answers: MutableStateFlow<QuestionnaireAnswers> = MutableStateFlow(QuestionnaireAnswers())

    /** The in-progress answers. The host binds text fields to this. */
    val answersFlow: StateFlow<QuestionnaireAnswers> = _answers.asStateFlow()

    // Whether the once-per-instance decision has been made. Not persisted.
    private var hasDecided: Boolean = false

    /** True if the questionnaire is currently presented. */
    val isAsking: Boolean
        get() = _isAsking.value

    /** The in-progress answers; the host binds text fields to these. */
    val answers: QuestionnaireAnswers
        get() = _answers.value

    /**
     * Considered once: the compound verdict of the settled bit and current reachability.
     * On "ask", presents the sheet for that pass.
     */
    fun appeared() {
        if (hasDecided) return
        // This is set before deciding, so a "notNow" verdict, like "ask", is not reconsidered by
        // later calls on this instance.
        hasDecided = true

        val outcome: Questionnaire.Outcome = Questionnaire.decide(
            Questionnaire.Conditions(
                settings.settings.questionnaireSettled,
                reachability.isOnline(),
            )
        )

        when (outcome) {
            Questionnaire.Outcome.ask -> _isAsking.value = true
            // Neither verdict changes any state. The sheet stays hidden and the drafts stay
            // untouched.
            Questionnaire.Outcome.notNow, Questionnaire.Outcome.nothing -> Unit
        }
    }

    fun toggle(sport: Sport) = change { it.toggle(sport) }

    // Choosing the already chosen source clears it.
    fun choose(source: DiscoverySource) = change {
        it.choose(if (it.source == source) null else source)
    }
    fun name(network: SocialNetwork?) = change { it.name(network) }

    fun writeSourceNote(text: String) = change { it.writeSourceNote(text) }

    fun writeSportsNote(text: String) = change { it.writeSportsNote(text) }

    /**
     * Files the answers and settles the questionnaire. An unanswered pass counts as a dismissal:
     * there is nothing to file, and the questionnaire stays unsettled.
     */
    fun submit() {
        // An empty pass files nothing to stats and leaves questionnaireSettled unchanged.
        if (answers.isEmpty) {
            dismissed()
            return
        }

        // This must come before settle(), which resets the drafts that writes() reads from.
        stats.submit(answers.writes())
        settle()
    }

    /** Discards the drafts and hides the sheet without filing anything or settling the questionnaire. */
    fun dismissed() {
        _answers.value = QuestionnaireAnswers()
        _isAsking.value = false
    }

    // Discards the drafts and persists the settled bit together with the sports that were
    // tendered; the stored sports are kept when none were tendered.
    private fun settle() {
        // The sports are captured first because the next line replaces the drafts that answers
        // reads.
        val sports: List<Sport> = answers.sports
        _answers.value = QuestionnaireAnswers()
        _isAsking.value = false

        settings.update { settings: StoredSettings ->
            settings.copy(
                questionnaireSettled = true,
                sports = if (sports.isEmpty()) settings.sports else sports,
            )
        }
    }

    // Mutates a copy then republishes, so observers see a new value.
    private fun change(edit: (QuestionnaireAnswers) -> Unit) {
        val updated = answers.copy()
        edit(updated)
        _answers.value = updated
    }

    companion object {
        // Caps a note at 60 extended grapheme clusters.
        fun clipped(note: String): String {
            val clusters = Graphemes.clusters(note)
            val limit = QuestionnaireAnswers.maximumNoteLength
            // Counting clusters rather than chars keeps a multi-char emoji whole. A 75-cluster
            // note keeps its first 60 clusters, and a note within the limit is returned unchanged.
            return if (clusters.size <= limit) note else clusters.take(limit).joinToString("")
        }
    }
}
