package evvirel.videodelay.application

import evvirel.videodelay.domain.ArrowSoundAbstention
import evvirel.videodelay.domain.KeyMoment
import evvirel.videodelay.domain.ModelConsent
import evvirel.videodelay.domain.ModelQuota
import evvirel.videodelay.domain.ModelSample
import evvirel.videodelay.domain.ModelSamplePort
import evvirel.videodelay.domain.ModelSampleReason
import evvirel.videodelay.domain.MomentCoverage
import evvirel.videodelay.domain.ReviewSubject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Orchestrates contributing review clips to the model: asks for consent once,
 * in context, keeps the review that is waiting on the answer, and serialises
 * queueing and draining of samples so one job never races the next.
 */
class ModelContribution(
    private val settings: SettingsStore,
    private val samples: ModelSamplePort,
    private val scope: CoroutineScope,
    /** When true, a settled clip is sent even without a coverage reason. */
    private val forcesSending: () -> Boolean = { false },
    /** The clock the clip rate limit counts against. */
    private val now: () -> Double,
) {
    private val _isAsking = MutableStateFlow(false)
    val isAskingFlow: StateFlow<Boolean> = _isAsking.asStateFlow()

    /** Whether the consent question is currently being asked. */
    val isAsking: Boolean get() = _isAsking.value

    /** The stored consent decision. */
    val consent: ModelConsent get() = settings.modelConsent

    /** How many clips have been sent. */
    val clipsSent: Long get() = settings.modelClipsSent

    /** A review started: ask only if it marks moments and consent is still undecided. */
    fun reviewBegan(marksMoments: Boolean) {
        // A new review replaces any review still waiting on an answer from the previous one.
        unanswered = null
        _isAsking.value = marksMoments && settings.modelConsent == ModelConsent.undecided
    }

    /** A review closed: forget the review waiting on an answer and stop asking. */
    fun reviewEnded() {
        unanswered = null
        _isAsking.value = false
    }

    /** Participate: record consent, then send the waiting review, or drain what is queued. */
    fun accept() {
        _isAsking.value = false
        settings.modelConsent = ModelConsent.accepted
        unanswered?.let {
            // Cleared before the call, so the waiting review is sent only once.
            unanswered = null
            reviewSettled(it.first, it.second, it.third)
        } ?: drain()
    }

    /** Decline: record the refusal and forget the waiting review. */
    fun refuse() {
        _isAsking.value = false
        unanswered = null
        settings.modelConsent = ModelConsent.refused
        // Chained behind earlier jobs, so an enqueue still pending runs first and is then purged
        // as well.
        after { samples.purge() } // refusing also discards anything already queued
    }

    /** Dismissed without choosing — the question stays. */
    fun dismissForNow() { _isAsking.value = false }

    /** Opt in (true) or out (false). */
    fun setParticipates(on: Boolean) { if (on) accept() else refuse() }

    /** Reappearing is the natural sweep point for anything left unsent. */
    fun appeared() {
        if (settings.modelConsent != ModelConsent.accepted) return
        drain()
    }

    /**
     * A review settled: once consent is given, a clip short enough to sample is
     * queued when its moment coverage (or forced sending) gives a reason, subject
     * to the rate limit; then the queue is drained.
     */
    fun reviewSettled(subject: ReviewSubject, moments: List<KeyMoment>, arrow: ArrowSpeedReading) {
        // While undecided, keep the review so accepting can still send it.
        if (settings.modelConsent == ModelConsent.undecided) {
            unanswered = Triple(subject, moments, arrow)
        }
        // Refused, or still undecided with the review kept, ends here.
        if (settings.modelConsent != ModelConsent.accepted) return
        // Clips longer than 90 seconds are never sampled.
        if (subject.seconds > ModelQuota.longestTake) return
        val forced = forcesSending()
        val reason = when {
            // Clips past the analysis limit always carry a reason; shorter ones may get none from
            // their moments.
            subject.seconds > ClipReview.analysisLimit -> ModelSampleReason.notAnalysed
            else -> MomentCoverage.reason(moments)
        } ?: if (forced) ModelSampleReason.debug else return
        val sample = ModelSample(
            subject.url,
            subject.seconds,
            moments,
            describe(arrow),
            reason,
        )
        after {
            // The rate limit and clock are read when the job runs, after earlier queued clips have
            // been counted, not when the review settled.
            if (!settings.admitsModelClip(now())) return@after
            // A rejected enqueue is not counted against the rate limit.
            if (!samples.enqueue(sample, settings.modelSentClips)) return@after
            settings.noteModelClipQueued(now())
        }
        drain()
    }

    // Records however many clips this drain reports as sent.
    private fun drain() = after { settings.noteModelClipsSent(samples.drain()) }

    /**
     * Suspend until every job issued so far has completed, including any job
     * chained while waiting.
     */
    suspend fun idle() {
        while (true) {
            val w = work ?: return
            // Joining the last job covers all earlier ones, since every job first joins its
            // predecessor.
            w.join()
            // Quiescent only if nothing chained after this one: a follow-up
            // drain would otherwise run beyond the caller's await.
            if (work === w) return
        }
    }

    private fun after(job: suspend () -> Unit) {
        val previous = work
        // Each job waits for the one launched before it, so enqueue, purge and drain run strictly
        // in issue order even though each is its own coroutine.
        work = scope.launch { previous?.join(); job() }
    }

    private var work: Job? = null
    private var unanswered: Triple<ReviewSubject, List<KeyMoment>, ArrowSpeedReading>? = null

    private companion object {
        /** One stable word per arrow-speed outcome. */
        fun describe(arrow: ArrowSpeedReading): String = when (arrow) {
            ArrowSpeedReading.unavailable -> "unavailable"
            ArrowSpeedReading.needsSetup -> "needsSetup"
            is ArrowSpeedReading.measured -> "measured"
            is ArrowSpeedReading.abstained -> when (arrow.reason) {
                ArrowSoundAbstention.noPair -> "abstained.noPair"
                ArrowSoundAbstention.ambiguous -> "abstained.ambiguous"
                ArrowSoundAbstention.negativeFlight -> "abstained.negativeFlight"
                is ArrowSoundAbstention.incoherent -> "abstained.incoherent"
                is ArrowSoundAbstention.implausible -> "abstained.implausible"
            }
        }
    }
}
