/*
 * Checks when a settled review becomes a model sample: nothing is queued while consent is
 * undecided, refusing purges the uploader, and an hourly quota caps the queue. A fake uploader
 * records queued movie names, and a settings store over a temporary directory holds consent and
 * the times clips were sent. idle() is called after each step so that work ModelContribution
 * launched in the test scope has finished before the asserts.
 */
package evvirel.videodelay.application

import evvirel.videodelay.FileSettingsRepository
import evvirel.videodelay.domain.ModelConsent
import evvirel.videodelay.domain.ModelQuota
import evvirel.videodelay.domain.ModelSample
import evvirel.videodelay.domain.ModelSamplePort
import evvirel.videodelay.domain.ReviewSubject
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.test.runTest

class ModelContributionTest {
    /** The sample uploader: what was queued, what the sender took, how often it was purged. */
    private class Uploader : ModelSamplePort {
        val queued = mutableListOf<String>()
        val taken = mutableListOf<String>()
        var purges = 0
        /**
         * Returns false and queues nothing when the movie is already in `sent`; otherwise it
         * queues the movie and returns true.
         */
        override suspend fun enqueue(sample: ModelSample, sent: Set<String>): Boolean =
            (sample.movie !in sent).also { if (it) queued += sample.movie }
        /**
         * Hands back the queued names not yet taken and marks them taken, so a second drain with
         * nothing new returns an empty list.
         */
        override suspend fun drain(): List<String> = (queued - taken.toSet()).also { taken += it }
        override suspend fun purge() { purges++ }
    }

    private val home: File = createTempDirectory("model").toFile()
    /**
     * Each call makes a new store over the same directory, so the asserts read what was written to
     * files, not a value held in memory.
     */
    private fun stored() = SettingsStore(FileSettingsRepository(home))
    private fun review(name: String) = ReviewSubject("$name.mov", 5.0)

    // An undecided review kept and sent on accept is the camera job's (CameraJobsTest job 10).
    @Test
    fun `an undecided review is not sent, and refusing purges the queue and sends nothing after`() = runTest {
        val uploader = Uploader()
        // The clock is fixed, so every review here falls in the same quota window.
        val model = ModelContribution(stored(), uploader, this, now = { 1e9 })
        model.reviewBegan(marksMoments = true)
        model.reviewSettled(review("a"), emptyList(), ArrowSpeedReading.unavailable)
        model.idle()
        assertEquals(emptyList(), uploader.queued)

        // After refusing, the later review is neither queued nor sent, the uploader is purged
        // exactly once, and the refusal is read back from a fresh store.
        model.refuse()
        model.reviewSettled(review("b"), emptyList(), ArrowSpeedReading.unavailable)
        model.idle()
        assertEquals(1, uploader.purges)
        assertEquals(emptyList(), uploader.queued)
        assertEquals(ModelConsent.refused, stored().modelConsent)
    }

    @Test
    fun `a clip past the hourly quota is refused until the hour has passed`() = runTest {
        var now = 1e9
        stored().modelConsent = ModelConsent.accepted
        val uploader = Uploader()
        val model = ModelContribution(stored(), uploader, this, now = { now })
        // perHour + 1 reviews arrive at the same instant, so only the last is over the quota;
        // exactly perHour are queued.
        repeat(ModelQuota.perHour + 1) { model.reviewSettled(review("$it"), emptyList(), ArrowSpeedReading.unavailable) }
        model.idle()
        assertEquals(ModelQuota.perHour, uploader.queued.size)
        // The queued times are kept: a restart does not reset the quota.
        assertFalse(stored().admitsModelClip(now))

        // One full window later the old sends no longer count, so "late" is queued and the totals
        // cover all perHour + 1 clips.
        now += ModelQuota.window
        model.reviewSettled(review("late"), emptyList(), ArrowSpeedReading.unavailable)
        model.idle()
        assertEquals("late.mov", uploader.queued.last())
        assertEquals(ModelQuota.perHour + 1L, stored().modelClipsSent)
        assertEquals(ModelQuota.perHour + 1, stored().modelSentClips.size)
    }
}
