package evvirel.videodelay.domain

/**
 * A marked moment in a rep, by current playhead time.
 */
data class KeyMoment(
    val kind: KeyMomentKind,
    val at: Ticks,
    val source: KeyMomentSource = KeyMomentSource.picture,
    val isConfirmed: Boolean = true,
) {
    companion object {
        /**
         * True when the marks cover at least two different kinds.
         */
        fun makeAShot(moments: List<KeyMoment>): Boolean = moments.map { it.kind }.toSet().size >= 2
    }
}
