package evvirel.videodelay.application

import evvirel.videodelay.domain.PoseSample
import evvirel.videodelay.domain.TickSpan
import evvirel.videodelay.domain.Ticks

/**
 * The main actor's recent pose samples. Samples older than [window] behind the newest one are forgotten. A frame
 * with no actor clears the track.
 */
class PoseTrack {

    private val kept: ArrayList<PoseSample> = ArrayList(CAPACITY)

    /** The retained actor samples, oldest first. */
    val samples: List<PoseSample>
        get() = kept.toList()

    /** Files the sample the pose stream reported this frame - null when no actor was seen. */
    fun receive(sample: PoseSample?) {
        if (sample == null) {
            kept.clear()
            return
        }

        kept.add(sample)
        val oldest: Ticks = sample.at - window
        val first: PoseSample? = kept.firstOrNull()
        if (first == null || first.at >= oldest) return

        kept.removeAll { it.at < oldest }
    }

    /** Clears the timeline. */
    fun clear() {
        kept.clear()
    }

    companion object {
        /** The span of actor history kept. */
        val window: TickSpan = TickSpan.seconds(90.0)

        /** Initial capacity of the sample list. */
        private const val CAPACITY: Int = 900
    }
}
