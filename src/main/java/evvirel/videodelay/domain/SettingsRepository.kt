package evvirel.videodelay.domain

/** The settings layer: what it needs to read what was saved, and to write back. */
interface SettingsRepository {
    fun load(): StoredSettings
    /**
     * Takes the whole settings value, so callers write back every field, not one.
     */
    fun save(settings: StoredSettings)
}
