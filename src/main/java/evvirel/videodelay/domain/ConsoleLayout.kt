package evvirel.videodelay.domain

/**
 * The composition laid over the occupied emplacements.
 *
 * The orientation groups ([columnsOfTwo], [rowsOfTwo]) and [oneAndTwo] derive
 * their split and their order ([bandShares], [ordering]) from these cases
 * directly; the other cases report no shares and keep the given order.
 */
sealed interface ConsoleLayout {
    /** One emplacement fills everything. Fewer than two connected fall back here. */
    data object full : ConsoleLayout
    /** Two-device: side by side. */
    data object sideBySide : ConsoleLayout
    /** Two-device: stacked. */
    data object stacked : ConsoleLayout
    /** Three-device: one emplacement, with the two secondaries along [secondaries]. */
    data class oneAndTwo(val secondaries: SecondaryEdge) : ConsoleLayout
    /** Four-device: 2x2. */
    data object grid2x2 : ConsoleLayout
    /** Four-device, two portraits: the four broken into two columns. */
    data class columnsOfTwo(val portraitFirst: Boolean) : ConsoleLayout
    /** Four-device, two portraits: the four broken into two rows. */
    data class rowsOfTwo(val portraitFirst: Boolean) : ConsoleLayout
    /** Program focus on one emplacement. */
    data class focus(val emplacement: EmplacementID) : ConsoleLayout

    /**
     * The band shares of the layout: a fixed split for [oneAndTwo], the
     * orientation-grouped split for [columnsOfTwo] and [rowsOfTwo], and null
     * for every other layout.
     */
    fun bandShares(ids: List<EmplacementID>, state: ConsoleState): BandShares? = when (this) {
        // Fixed 3:1 split.
        is oneAndTwo -> BandShares(3L, 1L)
        is columnsOfTwo -> groupedBandShares(portraitFirst, ids, state)
        is rowsOfTwo -> groupedBandShares(portraitFirst, ids, state)
        full, sideBySide, stacked, grid2x2, is focus -> null
    }

    /**
     * The order the devices take: [oneAndTwo] follows the wall order, the
     * orientation groups put the upright (rotated by 90 or 270) devices first
     * or last according to portraitFirst, and every other layout keeps [ids].
     */
    fun ordering(ids: List<EmplacementID>, state: ConsoleState): List<EmplacementID> = when (this) {
        // The wall order, restricted to the given ids.
        is oneAndTwo -> state.wallOrder.filter { it in ids }
        is columnsOfTwo -> ids.partition { state.emplacements[it]!!.rotation % 180 != 0L }.let {
            if (portraitFirst) it.first + it.second else it.second + it.first
        }
        is rowsOfTwo -> ids.partition { state.emplacements[it]!!.rotation % 180 != 0L }.let { (portrait, flat) ->
            if (portraitFirst) portrait + flat else flat + portrait
        }
        full, sideBySide, stacked, grid2x2, is focus -> ids
    }

    companion object {
        /**
         * The composition for a given occupancy and portrait count:
         *
         * - fewer than 2: the whole-window layout.
         * - 2: stacked when no phone is portrait, otherwise side by side.
         * - 3: [oneAndTwo], secondaries trailing with two or more portraits,
         *   otherwise along the bottom.
         * - 4 with exactly two portraits: two columns, portraits first.
         * - everything else: the even grid.
         */
        fun proposal(occupied: Long, portrait: Long): ConsoleLayout = when {
            occupied < 2L -> full
            occupied == 2L -> if (portrait == 0L) stacked else sideBySide
            occupied == 3L -> ConsoleLayout.oneAndTwo(
                if (portrait >= 2L) SecondaryEdge.trailing else SecondaryEdge.bottom
            )
            occupied == 4L && portrait == 2L -> ConsoleLayout.columnsOfTwo(true)
            else -> ConsoleLayout.grid2x2
        }

        /** The composition wanted for the connected and portrait counts of [by]. */
        fun wanted(by: ConsoleState): ConsoleLayout = proposal(by.connectedCount, by.portraitCount)

        /**
         * The compositions available for the current occupancy, in menu order,
         * the wanted one first. Empty below two occupied.
         */
        fun catalogue(state: ConsoleState): List<ConsoleLayout> {
            fun MutableList<ConsoleLayout>.offer(layout: ConsoleLayout) {
                if (layout !in this) add(layout)
            }

            val occupied = state.occupiedCount
            if (occupied < 2L) return emptyList()
            val available = mutableListOf(wanted(state))
            when (occupied) {
                2L -> {
                    available.offer(sideBySide)
                    available.offer(stacked)
                }
                3L -> {
                    available.offer(ConsoleLayout.oneAndTwo(SecondaryEdge.trailing))
                    available.offer(ConsoleLayout.oneAndTwo(SecondaryEdge.bottom))
                    available.offer(sideBySide)
                    available.offer(stacked)
                }
                else -> {
                    available.offer(grid2x2)
                    if (state.portraitCount == 2L) {
                        available.offer(columnsOfTwo(true))
                        available.offer(columnsOfTwo(false))
                        available.offer(rowsOfTwo(true))
                        available.offer(rowsOfTwo(false))
                    }
                    available.offer(sideBySide)
                    available.offer(stacked)
                }
            }
            return available
        }
    }
}
