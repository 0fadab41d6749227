package evvirel.videodelay.application

import evvirel.videodelay.domain.ClipFailure
import evvirel.videodelay.domain.SessionEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * The bounded give-up behind an end press. After the closing budget it
 * reports a failed take, but only if no other outcome claimed the report
 * first.
 */
internal class ClosingGiveUp(
    private val once: ReportsOnce,
    private val interpreter: EffectInterpreter,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(EffectInterpreter.closingBudget)
        if (!once.claim()) return
        interpreter.note("endRecording: gave up after the closing budget")
        interpreter.feedback?.invoke(
            SessionEvent.clipFailed(
                ClipFailure.writeFailed,
                "end: the file had not finished closing after " +
                    "${EffectInterpreter.closingBudget.inWholeSeconds} s, so the " +
                    "take was given up on. It may still appear in the gallery.",
            ),
        )
    }
}
