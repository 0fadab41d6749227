/*
 * Waits for the saving budget, then reports a save failure only if it wins the shared ReportsOnce
 * claim. A save that claimed first keeps this report from being sent. Once this has claimed, a
 * later save sharing the claim reports nothing.
 */
package evvirel.videodelay.application

import evvirel.videodelay.domain.ClipFailure
import evvirel.videodelay.domain.SessionEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** The bounded give-up behind a save, mirroring the closing one. */
internal class SavingGiveUp(
    private val once: ReportsOnce,
    private val interpreter: EffectInterpreter,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(EffectInterpreter.savingBudget)
        if (!once.claim()) return
        interpreter.note("save: gave up after the saving budget")
        interpreter.feedback?.invoke(
            SessionEvent.clipSaveFailed(
                ClipFailure.writeFailed,
                "save: the take had not reached the library after " +
                    "${EffectInterpreter.savingBudget.inWholeSeconds} s.",
            ),
        )
    }
}
