package evvirel.videodelay.domain

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ArrowSoundTest {
    private val setup = ArrowSpeedSetup(distance = 18.0)
    private val rate = 1000.0

    /** Two quiet seconds with a burst (a peak and a short ring) at each time, in seconds. */
    private fun heard(vararg bursts: Pair<Double, Float>): SoundBursts {
        // 2000 samples at 1000 per second, over a 0.01 floor.
        val values = FloatArray(2 * rate.toInt()) { 0.01f }
        for ((at, loud) in bursts) {
            val i = (at * rate).toInt()
            // A burst is its peak and five samples at half, 6 ms in all.
            for (k in 0 until 6) values[i + k] = if (k == 0) loud else loud / 2
        }
        return ArrowSound.bursts(SoundEnvelope(rate, values))
    }

    /** The thwack time that, after a pop at [pop], makes the setup's flight at [kmh]. */
    private fun thwack(pop: Double, kmh: Double) = pop + setup.flown / (kmh / 3.6) + setup.soundLag

    @Test
    fun `a clean pop and thwack place the release and the impact`() {
        // thwack adds the flight (distance over speed in m/s, so 200 km/h is about 55.6 m/s) and
        // the sound's lag.
        val flight = ArrowSound.believed(ArrowSound.measure(heard(0.5 to 0.8f, thwack(0.5, 200.0) to 0.4f), setup)).flight!!
        // The release is the pop less its way to the phone; the impact follows by the flight.
        assertEquals(0.5 - setup.phoneToArcher / setup.soundSpeed, (flight.releaseAt - Ticks.zero).seconds, 1e-3)
        // The flight time must be within 2 ms.
        assertEquals(setup.flown / (200.0 / 3.6), (flight.impactAt - flight.releaseAt).seconds, 2e-3)
    }

    @Test
    fun `no pair, a crowd, a thwack inside the sound lag, an unbelievable speed and an odd reading abstain`() {
        fun judged(bursts: SoundBursts) = ArrowSound.believed(ArrowSound.measure(bursts, setup))
        assertEquals(ArrowSoundResult.abstained(ArrowSoundAbstention.noPair), judged(heard(0.5 to 0.8f)))
        assertEquals(
            ArrowSoundResult.abstained(ArrowSoundAbstention.ambiguous),
            judged(heard(0.2 to 0.8f, 0.7 to 0.7f, 1.2 to 0.6f)),
        )
        assertEquals(
            ArrowSoundResult.abstained(ArrowSoundAbstention.negativeFlight),
            judged(heard(0.5 to 0.8f, 0.5 + setup.soundLag * 0.9 to 0.5f)),
        )
        val tooFast = judged(heard(0.5 to 0.8f, thwack(0.5, 900.0) to 0.5f))
        val kmh = ((tooFast as ArrowSoundResult.abstained).reason as ArrowSoundAbstention.implausible).kmh
        // The measured speed is reported, within 40 km/h of 900.
        assertEquals(900.0, kmh, 40.0)
        // Far from the session's median: abstain with that median; near it, or too few readings: stand.
        assertEquals(199.0, ArrowSound.incoherence(120.0, listOf(200.0, 205.0, 198.0, 120.0)))
        assertNull(ArrowSound.incoherence(190.0, listOf(200.0, 205.0, 198.0, 190.0)))
        // Two readings are too few to judge.
        assertNull(ArrowSound.incoherence(120.0, listOf(200.0, 120.0)))
    }
}
