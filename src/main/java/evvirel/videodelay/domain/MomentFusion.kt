package evvirel.videodelay.domain

/**
 * Fusion of the micbox's sound verdict into the picture track's key moments.
 *
 * A hearing whose release stamp lies within [agreement] of a picture release
 * replaces the nearest such release with a [KeyMomentSource.sound] mark and
 * adds the hearing's impact. A hearing with no picture release that close
 * contributes nothing.
 */
object MomentFusion {
    /** The longest disagreement still read as one shot on two clocks. */
    val agreement: TickSpan = TickSpan.seconds(1.0)

    /** What a hearing comes to: marks to show and the confirming flight, if any. */
    data class Merged(val moments: List<KeyMoment>, val confirmed: ArrowFlight?)

    /**
     * The overlay's marks before the hearing is merged: the release of
     * [heard] as a single sound-sourced mark, or nothing without a hearing.
     */
    fun provisional(heard: ArrowFlight?): List<KeyMoment> = heard?.let {
        listOf(KeyMoment(KeyMomentKind.release, it.releaseAt, KeyMomentSource.sound, false))
    }.orEmpty()

    /**
     * Merge the sound verdict [heard] into the picture track.
     *
     * The picture release nearest to the heard release is replaced by the
     * heard release when the two lie within [agreement], and the heard impact
     * is added; otherwise the picture stands and nothing is confirmed.
     */
    fun merge(
        picture: List<KeyMoment>,
        heard: ArrowFlight?
    ): Merged {
        if (heard == null) return Merged(picture, null)
        val nearest = picture.indices
            .filter { picture[it].kind == KeyMomentKind.release }
            .minByOrNull { distance(picture[it].at, heard.releaseAt) }
        if (nearest == null || distance(picture[nearest].at, heard.releaseAt) > agreement) {
            return Merged(picture, null)
        }
        val moments = picture.toMutableList()
        moments[nearest] = KeyMoment(
            KeyMomentKind.release,
            heard.releaseAt,
            KeyMomentSource.sound
        )
        moments.add(KeyMoment(KeyMomentKind.impact, heard.impactAt, KeyMomentSource.sound))
        return Merged(moments.sortedBy { it.at }, heard)
    }

    private fun distance(a: Ticks, b: Ticks): TickSpan = (a - b).magnitude
}
