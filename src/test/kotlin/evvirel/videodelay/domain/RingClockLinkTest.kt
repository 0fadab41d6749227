package evvirel.videodelay.domain

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Job 18: the delay ring, where clips and playback start in it, the clock and link health. */
class RingClockLinkTest {
    private fun s(seconds: Double) = Ticks.zero + TickSpan.seconds(seconds)
    private val tenth = TickSpan.seconds(0.1)

    /** Samples every tenth of a second, a keyframe every fifth, 10 bytes each. */
    private fun SampleIndex.film(from: Int, until: Int, epoch: UInt = 1u, syncAt: (Int) -> Boolean = { it % 5 == 0 }) {
        for (i in from until until) append(SampleMeta(s(i / 10.0), tenth, 10, syncAt(i), epoch))
    }

    @Test
    fun theRingEvictsWholeGroupsAndClipsAndPlaybackStartOnKeyframes() {
        // A capacity of 100 is rounded up to 128.
        assertEquals(128, RingBudget(100, TickSpan.seconds(1.0), 1).capacity)
        // Only the 16 slots bind here; the span and byte budgets are far off.
        val index = SampleIndex(RingBudget(16, TickSpan.seconds(100.0), 1_000))
        index.film(0, 20)
        // At capacity the oldest group of pictures goes whole: samples 0–4.
        assertEquals(Slot(5) to Slot(19), index.oldest to index.newest)
        // 15 samples of 0.1 s and 10 bytes each.
        assertEquals(TickSpan.seconds(1.5) to 150L, index.span to index.byteCount)
        // 1.43 s falls in sample 14, whose group starts at keyframe 10.
        assertEquals(Slot(10), index.syncSlot(s(1.43)))

        // A clip asked from before the ring's start is clamped and says so; one inside it starts on its keyframe.
        assertEquals(ClipStartPlan(Slot(5), 1u, TruncationReason.bufferShorterThanRequested), RecordWindow.start(index, s(0.2), s(1.9)))
        assertEquals(ClipStartPlan(Slot(10), 1u, null), RecordWindow.start(index, s(1.3), s(1.9)))

        // Playback: seek to the keyframe before the target, catch up when lagging, feed only within the lead.
        assertEquals(SeekPlan.start(Slot(10), s(1.27), s(1.27)), PresentationPolicy.seek(index, s(1.27)))
        // Lagging at 0.6 s behind a target of 1.27 s, playback jumps to keyframe 10.
        assertEquals(Slot(10), DropPolicy.recovery(index, s(0.6), s(1.27)))
        assertEquals(FeedStep(Slot(10), false), PresentationPolicy.feed(index, Slot(10), s(1.05), s(0.5)))
        // A negative lead feeds nothing.
        assertNull(PresentationPolicy.feed(index, Slot(10), s(1.05), s(-0.1)))

        // A format change inside the window is never bridged: the clip starts at the new format's keyframe.
        index.film(20, 25, epoch = 2u) { it == 21 }
        // Sample 20 is already format 2 but not a keyframe; 21 is the new format's only keyframe.
        assertEquals(ClipStartPlan(Slot(21), 2u, TruncationReason.formatChangedMidWindow), RecordWindow.start(index, s(1.3), s(2.4)))
        // The byte budget evicts too.
        val small = SampleIndex(RingBudget(64, TickSpan.seconds(100.0), 55)).apply { film(0, 10) }
        assertEquals(Slot(5) to 50L, small.oldest to small.byteCount)
    }

    @Test
    fun clockOffsetIsTheShortestRoundTripsAndIsSlewedGently() {
        val estimator = ClockOffsetEstimator(window = 2)
        assertNull(estimator.estimate)
        assertFalse(estimator.add(ClockProbe(0, 0, 0, 600_000)))
        assertTrue(estimator.add(ClockProbe(10_000, 1_010_050, 1_010_060, 10_200)))
        // Offset ((1_010_050 − 10_000) + (1_010_060 − 10_200)) / 2 = 999_955; delay (200 − 10) / 2
        // = 95.
        assertEquals(ClockEstimate(999_955, 95), estimator.estimate)
        // Half this round trip is (1_000 − 100) / 2 = 450, worse than 95, so the estimate stands.
        estimator.add(ClockProbe(0, 1_000_100, 1_000_200, 1_000))
        assertEquals(ClockEstimate(999_955, 95), estimator.estimate)
        // The window rolls: the best probe has left it.
        estimator.add(ClockProbe(0, 1_000_100, 1_000_300, 1_000))
        // Offset (1_000_100 + 999_300) / 2 = 999_700, delay (1_000 − 200) / 2 = 400.
        assertEquals(ClockEstimate(999_700, 400), estimator.estimate)

        val slew = OffsetSlew()
        // The first offset is applied whole. It then moves 200 per 1_000_000 toward the target:
        // 5_200, then 100 more in the next 500_000.
        assertEquals(listOf(5_000L, 5_200L, 5_300L), listOf(slew.applied(5_000, 0), slew.applied(9_000, 1_000_000), slew.applied(9_000, 1_500_000)))
        // After a gap of 3_600_000_000 the target is taken at once.
        assertEquals(0L, slew.applied(0, 1_500_000 + 3_600_000_000L))
        // Millisecond steps still add up.
        repeat(10) { slew.applied(100, 1_500_000 + 3_600_000_000L + (it + 1) * 1_000L) }
        // Ten steps of 1_000 at 200 per 1_000_000 add 2.
        assertEquals(2L, slew.appliedMicroseconds)
    }

    @Test
    fun linkHealthWindowsTimeoutsAndBackoff() {
        assertEquals(LinkPhase.handshaking, LinkTimeouts.phase(null, null, s(100.0)))
        assertEquals(LinkPhase.dead, LinkTimeouts.phase(s(93.0), s(99.0), s(100.0)))
        assertEquals(LinkPhase.silent(s(97.0)), LinkTimeouts.phase(s(99.0), s(97.0), s(100.0)))

        val stats = LinkStatsWindow(60)
        stats.note(100, bytes = 1_000, delivered = 30, lost = 1)
        stats.note(130, bytes = 500, lost = 2, missing = 4)
        stats.note(70, lost = 50)   // late: its slot already holds a newer second
        // Lost frames are 1 + 2. 1_500 bytes × 8 over the 60 s window is 200 bits per second.
        assertEquals(listOf(3L, 200L, 4L, 30L), listOf(stats.lostFrames(130), stats.bitsPerSecond(130), stats.lostDatagrams(130), stats.deliveredFrames(130)))
        // At 165 the entry for second 100 has left the window; at 200 both have.
        assertEquals(2L to 0L, stats.lostFrames(165) to stats.lostFrames(200))

        // The first step repeats, then the delay doubles, capped at 15 s.
        assertEquals(listOf(1.0, 1.0, 2.0, 4.0, 8.0, 15.0, 15.0), (0L..6L).map { ReconnectSchedule.delay(it).seconds })
    }
}
