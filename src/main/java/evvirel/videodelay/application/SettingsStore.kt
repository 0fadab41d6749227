package evvirel.videodelay.application

import evvirel.videodelay.domain.ModelConsent
import evvirel.videodelay.domain.ModelQuota
import evvirel.videodelay.domain.SettingsRepository
import evvirel.videodelay.domain.StoredSettings
import kotlin.uuid.Uuid

/**
 * The stored settings held in memory over [repository]: read once at creation, and saved
 * through it on every change.
 */
class SettingsStore(private val repository: SettingsRepository) {
    /** What is stored now. */
    var settings: StoredSettings = repository.load()
        private set

    /** Changes the settings and saves them. */
    fun update(change: (StoredSettings) -> StoredSettings) {
        settings = change(settings)
        repository.save(settings)
    }

    /** This device's id: the stored one, or a new one stored the first time it is asked for. */
    val deviceID: Uuid
        get() = settings.deviceID ?: Uuid.random().also { id -> update { it.copy(deviceID = id) } }

    /** The model-contribution consent, saved when set. */
    var modelConsent: ModelConsent
        get() = settings.modelConsent
        set(value) = update { it.copy(modelConsent = value) }

    /** How many clips were sent to the model from this device. */
    val modelClipsSent: Long get() = settings.modelClipsSent

    /** The clips already sent, by id. */
    val modelSentClips: Set<String> get() = settings.modelSentClipIDs.toSet()

    /** Whether another clip may be queued at [now] (seconds since 1970) under the hourly quota. */
    fun admitsModelClip(now: Double): Boolean = ModelQuota.admits(settings.modelQueuedTimes, now)

    /** Counts a clip queued at [now] against the quota; times past the window are dropped. */
    fun noteModelClipQueued(now: Double) =
        update { it.copy(modelQueuedTimes = ModelQuota.pruned(it.modelQueuedTimes, now) + now) }

    /** Records the clips the sender took, by id. */
    fun noteModelClipsSent(ids: List<String>) =
        update { it.copy(modelClipsSent = it.modelClipsSent + ids.size, modelSentClipIDs = it.modelSentClipIDs + ids) }
}
