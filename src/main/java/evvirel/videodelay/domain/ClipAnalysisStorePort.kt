package evvirel.videodelay.domain

/**
 * **Access to the kept analyses, so the storage policy can be tested without a
 * filesystem.**
 */
interface ClipAnalysisStorePort {
    fun analysis(key: ClipKey): KeptAnalysis?

    /** Keeps the analysis under the given key. */
    fun save(analysis: KeptAnalysis, key: ClipKey)
}
