package evvirel.videodelay

import evvirel.videodelay.domain.SettingsRepository
import evvirel.videodelay.domain.StoredSettings
import java.io.File
import java.io.IOException

/**
 * The device's settings, kept as JSON in `settings.json` of the data folder [home].
 * A missing or damaged file reads as the defaults.
 */
class FileSettingsRepository(home: File) : SettingsRepository {
    private val file = File(home, "settings.json")

    override fun load(): StoredSettings {
        val text = try {
            file.readText()
        } catch (_: IOException) {
            return StoredSettings.default
        }
        return StoredSettings.decode(text) ?: StoredSettings.default
    }

    override fun save(settings: StoredSettings) {
        file.parentFile.mkdirs()
        file.writeText(settings.encodeToString())
    }
}
