package evvirel.videodelay

import evvirel.videodelay.domain.ConsoleSettingsRepository
import evvirel.videodelay.domain.StoredConsoleSettings
import java.io.File
import java.io.IOException

/**
 * The console's settings (its chosen cameras and pairing code), kept as JSON in
 * `console-settings.json` of the data folder [home]. A missing or damaged file reads as the defaults.
 */
class FileConsoleSettingsRepository(home: File) : ConsoleSettingsRepository {
    private val file = File(home, "console-settings.json")

    override fun load(): StoredConsoleSettings {
        val text = try {
            file.readText()
        } catch (_: IOException) {
            return StoredConsoleSettings()
        }
        return StoredConsoleSettings.decode(text)
    }

    override fun save(settings: StoredConsoleSettings) {
        file.parentFile.mkdirs()
        file.writeText(settings.encodeToString())
    }
}
