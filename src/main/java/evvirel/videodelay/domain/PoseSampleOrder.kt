package evvirel.videodelay.domain

/** Orders pose samples by how far into the clip they sit. */
class PoseSampleOrder : Comparator<PoseSample> {
    override fun compare(
        a: PoseSample,
        b: PoseSample,
    ) = compareValues(a.at, b.at)
}
