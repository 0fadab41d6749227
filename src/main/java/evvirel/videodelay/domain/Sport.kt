/*
 * Defines the fixed set of sports, gives each one a stored string and a stat counter, and lets
 * callers find sports by stored string or by text search. Stored values are written from rawValue
 * and read back through fromRaw. The matching function filters allCases by comparing the folded,
 * trimmed query with the folded name that its name function gives for each sport.
 */
package evvirel.videodelay.domain

/**
 * The available sports, each with its persisted [rawValue] and the
 * [StatEvent] counted when it is picked.
 */
enum class Sport(val rawValue: String) {
    /**
     * Every rawValue is spelled exactly like its constant name, so a stored string equals the
     * constant's name.
     */
    archery("archery"), golf("golf"),
    gymnastics("gymnastics"), dance("dance"),
    athletics("athletics"), running("running"),
    tennis("tennis"), badminton("badminton"),
    tableTennis("tableTennis"), squash("squash"),
    fencing("fencing"), boxing("boxing"),
    martialArts("martialArts"), wrestling("wrestling"),
    lifting("lifting"), functional("functional"),
    yoga("yoga"), pilates("pilates"),
    swimming("swimming"), rowing("rowing"), riding("riding"),
    cycling("cycling"), climbing("climbing"), skiing("skiing"),
    snowboarding("snowboarding"), surfing("surfing"), skateboarding("skateboarding"),
    football("football"), basketball("basketball"), volleyball("volleyball"),
    rugby("rugby"), handball("handball"), baseball("baseball"),
    other("other");

    /** The stat counter of this sport. */
    val counter: StatEvent
        get() = when (this) {
            archery -> StatEvent.spArchery
            golf -> StatEvent.spGolf
            gymnastics -> StatEvent.spGym
            dance -> StatEvent.spDance
            athletics -> StatEvent.spAthletics
            running -> StatEvent.spRun
            tennis -> StatEvent.spTennis
            badminton -> StatEvent.spBadminton
            tableTennis -> StatEvent.spTableTennis
            squash -> StatEvent.spSquash
            fencing -> StatEvent.spFencing
            boxing -> StatEvent.spBoxing
            martialArts -> StatEvent.spMartial
            wrestling -> StatEvent.spWrestling
            lifting -> StatEvent.spLifting
            functional -> StatEvent.spFunctional
            yoga -> StatEvent.spYoga
            pilates -> StatEvent.spPilates
            swimming -> StatEvent.spSwim
            rowing -> StatEvent.spRowing
            riding -> StatEvent.spRiding
            cycling -> StatEvent.spCycling
            climbing -> StatEvent.spClimbing
            skiing -> StatEvent.spSki
            snowboarding -> StatEvent.spSnowboard
            surfing -> StatEvent.spSurf
            skateboarding -> StatEvent.spSkate
            football -> StatEvent.spFootball
            basketball -> StatEvent.spBasketball
            volleyball -> StatEvent.spVolleyball
            rugby -> StatEvent.spRugby
            handball -> StatEvent.spHandball
            baseball -> StatEvent.spBaseball
            other -> StatEvent.spOther
        }

    companion object {
        /** Every sport, in declaration order. */
        val allCases: List<Sport> = Sport.entries

        /**
         * The match is exact and case-sensitive, so any string that differs from every rawValue
         * gives null instead of a default sport.
         */
        fun fromRaw(raw: String): Sport? = entries.firstOrNull { it.rawValue == raw }

        /**
         * The sports whose folded [name] contains the folded, trimmed query;
         * every sport when the query is blank.
         */
        fun matching(query: String, name: (Sport) -> String = L.Questionnaire::sport): List<Sport> {
            // A query of only spaces or newlines trims to empty, so it returns every sport instead
            // of none.
            val needle = Graphemes.trimmingWhitespacesAndNewlines(query)
            if (needle.isEmpty()) return allCases
            val folded = TextFolding.fold(needle)
            // The filter keeps declaration order and matches substrings, so if name gives "Table
            // Tennis", the query " tennis " trims to "tennis" and matches.
            return allCases.filter { TextFolding.fold(name(it)).contains(folded) }
        }
    }
}
