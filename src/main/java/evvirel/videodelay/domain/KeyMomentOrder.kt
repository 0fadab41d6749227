package evvirel.videodelay.domain

/** Orders marks by how far into the clip they sit. */
class KeyMomentOrder : Comparator<KeyMoment> {
    override fun compare(
        a: KeyMoment,
        b: KeyMoment,
    ) = compareValues(a.at, b.at)
}
