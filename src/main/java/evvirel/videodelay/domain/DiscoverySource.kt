/*
 * Lists the discovery sources, each parsed from its raw string and tied to its own StatEvent
 * counter.
 */
package evvirel.videodelay.domain

enum class DiscoverySource(val rawValue: String) {
    appStoreSearch("appStoreSearch"),
    coachOrClub("coachOrClub"),
    wordOfMouth("wordOfMouth"),
    socialMedia("socialMedia"),
    anotherOfMyApps("anotherOfMyApps"),
    press("press"),
    other("other"),
    ;

    companion object {
        val allCases: List<DiscoverySource> = entries

        /**
         * Exact, case-sensitive match that returns null for any unknown string.
         */
        fun fromRaw(raw: String): DiscoverySource? = allCases.firstOrNull { it.rawValue == raw }
    }

    /**
     * The when has no else branch, so it must cover every case. Adding a source will not compile
     * until this maps it to a counter.
     */
    val counter: StatEvent
        get() =
            when (this) {
                appStoreSearch -> StatEvent.srcSearch
                coachOrClub -> StatEvent.srcClub
                wordOfMouth -> StatEvent.srcFriend
                socialMedia -> StatEvent.srcSocial
                anotherOfMyApps -> StatEvent.srcOtherApp
                press -> StatEvent.srcMedia
                other -> StatEvent.srcOther
            }
}
