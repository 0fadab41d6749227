package evvirel.videodelay.domain

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min

/** The aggregated statistics of a capture collection. */
@ConsistentCopyVisibility
data class ArcheryStats private constructor(
    /** The fastest take ever measured; absent when no speed has been kept yet. */
    val best: Best?,

    /** The speeds of the latest day; absent when no speed has been kept yet. */
    val speed: Speed?,

    /** Empty when no hold time has been kept yet. */
    val holds: List<HoldSession>,

    /** The band in which the hold time usually settles; absent below 8 samples. */
    val usualHold: ClosedFloatingPointRange<Double>?,

    /** True when the hold of the latest day concentrates better than the usual. */
    val isSteadier: Boolean,
) {
    /** The fastest speed and when it was recorded. */
    data class Best(
        val kmh: Double,
        val at: Double,
    )

    /** The speeds of one day, compared with the day before. */
    data class Speed(
        /** Start of the day. */
        val day: Double,
        val mean: Double,
        val slowest: Double,
        val fastest: Double,
        /** Difference of the mean to the previous day; absent when there is no previous day. */
        val change: Double?,
        val scale: ClosedFloatingPointRange<Double>,
    )

    /** The grouping of an hold day: everything needed for the ends box. */
    data class HoldSession(
        /** Start of the day. */
        val day: Double,
        val shortest: Double,
        val longest: Double,
        val typical: Double,
    ) {
        val id: Double get() = day
    }

    class Session(val day: Double, val values: List<Double>)

    companion object {
        /** How many hold sessions the box of the last ends shows. */
        const val shownSessions = 10

        /** How many hold samples serve as a comparison sample for "usual". */
        const val holdsForUsual = 8

        /** Derives the statistics from the kept takes, null when there is nothing to say. */
        operator fun invoke(takes: List<KeptTake>, calendar: DayCalendar): ArcheryStats? {
            val readings = takes.mapNotNull { take -> take.reading?.let { take.recordedAt to it } }
            val speeds = readings.mapNotNull { (at, reading) -> reading.kmh?.let { at to it } }
            val holdPoints = readings.mapNotNull { (at, reading) -> reading.holdSeconds?.let { at to it } }
            if (speeds.isEmpty() && holdPoints.isEmpty()) return null

            var fastestTake: Pair<Double, Double>? = null
            for (entry in speeds) {
                val current = fastestTake
                if (current == null || current.second < entry.second) fastestTake = entry
            }
            val best = fastestTake?.let { Best(kmh = it.second, at = it.first) }

            val speedDays = sessions(speeds, calendar)
            val last = speedDays.lastOrNull()
            val speed = if (last != null) {
                val previous = speedDays.dropLast(1).lastOrNull()?.let { mean(it.values) }
                val all = speeds.map { it.second }
                Speed(
                    day = last.day,
                    mean = mean(last.values),
                    slowest = last.values.smallest() ?: 0.0,
                    fastest = last.values.largest() ?: 0.0,
                    change = previous?.let { mean(last.values) - it },
                    scale = scale(all.smallest() ?: 0.0, all.largest() ?: 0.0),
                )
            } else {
                null
            }

            val holdDays = sessions(holdPoints, calendar).takeLast(shownSessions)
            val holds = holdDays.map { session ->
                HoldSession(
                    day = session.day,
                    shortest = session.values.smallest() ?: 0.0,
                    longest = session.values.largest() ?: 0.0,
                    typical = quantile(session.values.sorted(), 0.5),
                )
            }

            val shown = holdDays.flatMap { it.values }.sorted()
            val usualHold = if (shown.size >= holdsForUsual) {
                quantile(shown, 0.25)..quantile(shown, 0.75)
            } else {
                null
            }

            val spreads = holdDays
                .filter { it.values.size > 1 }
                .map { (it.values.largest() ?: 0.0) - (it.values.smallest() ?: 0.0) }
            val isSteadier = if (spreads.isNotEmpty() && spreads.size > 2) {
                spreads.last() < quantile(spreads.dropLast(1).sorted(), 0.5)
            } else {
                false
            }

            return ArcheryStats(
                best = best,
                speed = speed,
                holds = holds,
                usualHold = usualHold,
                isSteadier = isSteadier,
            )
        }

        private fun sessions(values: List<Pair<Double, Double>>, calendar: DayCalendar): List<Session> =
            values
                .groupBy { (at, _) -> calendar.startOfDay(at) }
                .map { (day, grouped) -> Session(day, grouped.map { it.second }) }
                .sortedBy { it.day }

        private fun mean(values: List<Double>): Double = if (values.isEmpty()) 0.0 else values.sum() / values.size

        private fun quantile(sorted: List<Double>, q: Double): Double {
            val first = sorted.firstOrNull() ?: return 0.0
            val position = q * (sorted.size - 1)
            val lower = floor(position).toInt()
            val upper = min(lower + 1, sorted.size - 1)
            return if (lower in sorted.indices) {
                sorted[lower] + (sorted[upper] - sorted[lower]) * (position - lower)
            } else {
                first
            }
        }

        /** Pads the span by ten on each side, rounds it to whole steps of ten and keeps it at least sixty wide. */
        internal fun scale(low: Double, high: Double): ClosedFloatingPointRange<Double> {
            var bottom = swiftMax(0.0, floor((low - 10) / 10) * 10)
            var top = swiftMax(bottom, ceil((high + 10) / 10) * 10)
            var widenTop = true
            while (top - bottom < 60) {
                if (widenTop || bottom == 0.0) top += 10.0 else bottom -= 10.0
                widenTop = !widenTop
            }
            return bottom..top
        }

        private fun List<Double>.smallest(): Double? {
            if (isEmpty()) return null
            var result = this[0]
            for (i in 1 until size) {
                if (this[i] < result) result = this[i]
            }
            return result
        }

        private fun List<Double>.largest(): Double? {
            if (isEmpty()) return null
            var result = this[0]
            for (i in 1 until size) {
                if (result < this[i]) result = this[i]
            }
            return result
        }
    }
}
