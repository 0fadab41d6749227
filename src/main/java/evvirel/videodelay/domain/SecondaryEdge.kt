package evvirel.videodelay.domain

enum class SecondaryEdge {
    trailing, bottom;

    companion object {
        /** Every edge, in declaration order. */
        val allCases: List<SecondaryEdge> get() = entries
    }
}
