/*
 * Packages a save as a suspendable job on a coroutine scope, storing one kept analysis under its
 * clip key through the store port.
 */
package evvirel.videodelay.application

import evvirel.videodelay.domain.ClipAnalysisStorePort
import evvirel.videodelay.domain.ClipKey
import evvirel.videodelay.domain.KeptAnalysis
import kotlinx.coroutines.CoroutineScope

/** Saves a kept reading's analysis under its clip key. */
internal class AnalysisSave(
    private val store: ClipAnalysisStorePort,
    private val analysis: KeptAnalysis,
    private val key: ClipKey,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Analysis and key are fixed at construction, so every run saves the same pair.
     */
    override suspend fun invoke(scope: CoroutineScope) { store.save(analysis, key) }
}
