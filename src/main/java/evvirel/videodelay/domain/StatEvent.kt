/*
 * Defines the fixed set of usage counters the app reports, each paired with the string key it is
 * stored under, plus companion helpers that turn a raw measurement into one case. Callers pass a
 * length, frame rate, sensor count or delay to the matching bucket function and get back the case
 * to record. The moment function picks the record or library twin of a key moment. The totals
 * property reuses TimedUse buckets and moment to sort each case into one of three groups, and
 * fromRaw maps a stored key back to its case.
 */
package evvirel.videodelay.domain

enum class StatEvent(val rawValue: String) {
    /**
     * The first six cases store plural keys that differ from their names, so storage and fromRaw
     * match on the key, not the name.
     */
    newUser("newUsers"),
    activeDevice("activeDevices"),
    /**
     * Backticks let the keyword open serve as a case name.
     */
    `open`("opens"),
    starTap("starTaps"),
    storeTap("storeTaps"),
    evvirelTap("evvirelTaps"),
    /** Sensor count, bucketed by [StatEvent.Companion.sensors]. */
    sensors1("sensors1"),
    sensors2("sensors2"),
    sensors3("sensors3"),
    sensors4("sensors4"),
    standalone("standalone"),
    linkP2P("linkP2P"),
    linkLAN("linkLAN"),
    /** Recording length, bucketed by [StatEvent.Companion.recording]. */
    rec10("rec10"),
    rec20("rec20"),
    rec30("rec30"),
    rec60("rec60"),
    rec120("rec120"),
    /** Frame rate, bucketed by [StatEvent.Companion.rate]. */
    fps30("fps30"),
    fps60("fps60"),
    fps120("fps120"),
    fps240("fps240"),
    imports("imports"),
    shotsRecord("shotsRecord"),
    shotsLibrary("shotsLibrary"),
    arrowSpeed("arrowSpeed"),
    faceHold("faceHold"),
    skeletonOn("skeletonOn"),
    gridOn("gridOn"),
    linesOn("linesOn"),
    liveMode("liveMode"),
    /** Delay length: short = under 8s, mid = 8–15s, long = 15s+ (see [StatEvent.Companion.delay]). */
    delayShort("delayShort"),
    delayMid("delayMid"),
    delayLong("delayLong"),
    degraded("degraded"),
    /**
     * This group and the record and library groups after it hold nine cases each, the number of
     * slots time can index.
     */
    delay30s("delay30s"),
    delay1m("delay1m"),
    delay2m("delay2m"),
    delay5m("delay5m"),
    delay10m("delay10m"),
    delay20m("delay20m"),
    delay30m("delay30m"),
    delay60m("delay60m"),
    delay60plus("delay60plus"),
    record30s("record30s"),
    record1m("record1m"),
    record2m("record2m"),
    record5m("record5m"),
    record10m("record10m"),
    record20m("record20m"),
    record30m("record30m"),
    record60m("record60m"),
    record60plus("record60plus"),
    library30s("library30s"),
    library1m("library1m"),
    library2m("library2m"),
    library5m("library5m"),
    library10m("library10m"),
    library20m("library20m"),
    library30m("library30m"),
    library60m("library60m"),
    library60plus("library60plus"),
    /** Key-moment events, split by record vs library (see [StatEvent.Companion.moment]). */
    setupRecord("setupRecord"),
    setupLibrary("setupLibrary"),
    anchorRecord("anchorRecord"),
    anchorLibrary("anchorLibrary"),
    releaseRecord("releaseRecord"),
    releaseLibrary("releaseLibrary"),
    impactRecord("impactRecord"),
    impactLibrary("impactLibrary"),
    srcSearch("srcSearch"),
    srcClub("srcClub"),
    srcFriend("srcFriend"),
    srcSocial("srcSocial"),
    srcOtherApp("srcOtherApp"),
    srcMedia("srcMedia"),
    srcOther("srcOther"),
    srcInstagram("srcInstagram"),
    srcTikTok("srcTikTok"),
    srcFacebook("srcFacebook"),
    srcYouTube("srcYouTube"),
    srcX("srcX"),
    spArchery("spArchery"),
    spGolf("spGolf"),
    spGym("spGym"),
    spDance("spDance"),
    spAthletics("spAthletics"),
    spRun("spRun"),
    spTennis("spTennis"),
    spBadminton("spBadminton"),
    spTableTennis("spTableTennis"),
    spSquash("spSquash"),
    spFencing("spFencing"),
    spBoxing("spBoxing"),
    spMartial("spMartial"),
    spWrestling("spWrestling"),
    spLifting("spLifting"),
    spFunctional("spFunctional"),
    spYoga("spYoga"),
    spPilates("spPilates"),
    spSwim("spSwim"),
    spRowing("spRowing"),
    spRiding("spRiding"),
    spCycling("spCycling"),
    spClimbing("spClimbing"),
    spSki("spSki"),
    spSnowboard("spSnowboard"),
    spSurf("spSurf"),
    spSkate("spSkate"),
    spFootball("spFootball"),
    spBasketball("spBasketball"),
    spVolleyball("spVolleyball"),
    spRugby("spRugby"),
    spHandball("spHandball"),
    spBaseball("spBaseball"),
    spOther("spOther");

    /** Which totals counter this event counts toward: [TimedUse] buckets
     *  go to `times`, [KeyMomentKind] events to `moments`, everything
     *  else to `stats`. */
    val totals: String
        get() = when {
            // TimedUse is checked first, so a case that is both a bucket and a moment twin reports
            // times. Each read rescans every TimedUse and KeyMomentKind rather than caching.
            TimedUse.entries.any { this in it.buckets } -> "times"
            // Unless a TimedUse bucket already matched, the eight setup, anchor, release and
            // impact cases land here, because moment returns them for some kind and flag.
            KeyMomentKind.entries.any { kind ->
                StatEvent.moment(kind, fromLibrary = false) == this ||
                    StatEvent.moment(kind, fromLibrary = true) == this
            } -> "moments"
            else -> "stats"
        }

    companion object {
        val allCases: List<StatEvent> = entries

        /**
         * Linear scan over keys; an unknown key, or a case name such as newUser, yields null.
         */
        fun fromRaw(raw: String): StatEvent? = entries.find { it.rawValue == raw }

        /** Which moment twin to bump — `Library` when [fromLibrary], `Record` otherwise. */
        fun moment(kind: KeyMomentKind, fromLibrary: Boolean): StatEvent = when (kind) {
            // The when has no else, so a new KeyMomentKind value fails to compile here until it
            // gets its pair of twins.
            KeyMomentKind.setup -> if (fromLibrary) setupLibrary else setupRecord
            KeyMomentKind.anchor -> if (fromLibrary) anchorLibrary else anchorRecord
            KeyMomentKind.release -> if (fromLibrary) releaseLibrary else releaseRecord
            KeyMomentKind.impact -> if (fromLibrary) impactLibrary else impactRecord
        }

        /** Which of [use]'s buckets a length of [seconds] lands in; non-finite
         *  or under 30s takes the first bucket. */
        fun time(seconds: Double, use: TimedUse): StatEvent {
            val b = use.buckets
            // NaN, infinities and anything under 30 seconds, negatives included, map to slot 0;
            // 29.9 gives b[0].
            if (!seconds.isFinite() || seconds < 30) return b[0]
            // Exclusive upper bounds in seconds for tiers 0 to 6, so exactly 60 falls into the
            // next tier.
            val edges = listOf(60, 120, 300, 600, 1200, 1800, 3600)
            // indexOfFirst returns -1 once the length reaches 3600, which becomes tier 7. For
            // example, 45 gives tier 0, 60 gives tier 1 and 4000 gives tier 7.
            val tierIndex = edges.indexOfFirst { seconds < it }.let { if (it < 0) 7 else it }
            // The offset skips slot 0, so results run from b[1] to b[8]; use.buckets must hold
            // nine entries for lengths of an hour or more.
            return b[1 + tierIndex]
        }

        /** Frame rate bucket; null below 1 fps. */
        fun rate(framesPerSecond: Long): StatEvent? = when {
            // Zero and negative rates give null so callers can skip recording. Bounds are
            // inclusive: 30 gives fps30, 31 gives fps60 and 500 gives fps240.
            framesPerSecond < 1 -> null
            framesPerSecond <= 30 -> fps30
            framesPerSecond <= 60 -> fps60
            framesPerSecond <= 120 -> fps120
            else -> fps240
        }

        /** Delay length bucket; non-finite counts as short. */
        fun delay(seconds: Double): StatEvent = when {
            // Exactly 8 gives delayMid and exactly 15 gives delayLong; negatives count as short.
            !seconds.isFinite() || seconds < 8 -> delayShort
            seconds < 15 -> delayMid
            else -> delayLong
        }

        /** Recording length bucket; non-finite counts as [rec10]. */
        fun recording(seconds: Double): StatEvent = when {
            // Positive infinity also lands here rather than in rec120, because this check runs
            // before the ranges.
            !seconds.isFinite() -> rec10
            // Each bound is exclusive: 14.9 gives rec10, 15 gives rec20, 44 gives rec30 and 90
            // gives rec120. Negatives give rec10.
            seconds < 15 -> rec10
            seconds < 25 -> rec20
            seconds < 45 -> rec30
            seconds < 90 -> rec60
            else -> rec120
        }

        /** Sensor count bucket; null outside 1–4. */
        fun sensors(count: Long): StatEvent? = when (count) {
            1L -> sensors1
            2L -> sensors2
            3L -> sensors3
            4L -> sensors4
            else -> null
        }
    }
}
