package evvirel.videodelay.domain

/**
 * One hold: from an anchor to the next release.
 */
data class KeyMomentHold(
    val anchor: Ticks,
    val release: Ticks,
) {
    val duration get() = release - anchor

    companion object {
        /**
         * Pairs the anchors with the releases.
         *
         * A release with no open anchor is skipped. An anchor still open at
         * the end of the list yields nothing - a hold with no end is not a
         * hold.
         */
        fun holds(moments: List<KeyMoment>): List<KeyMomentHold> {
            val result = ArrayList<KeyMomentHold>()
            var anchor: Ticks? = null
            for (moment in moments.sortedBy { it.at }) {
                when (moment.kind) {
                    KeyMomentKind.anchor -> {
                        anchor = moment.at
                    }

                    KeyMomentKind.release -> {
                        val start = anchor
                        if (start != null && moment.at > start) {
                            result += KeyMomentHold(start, moment.at)
                        }
                        anchor = null
                    }

                    KeyMomentKind.setup, KeyMomentKind.impact -> {}
                }
            }
            return result
        }
    }
}
