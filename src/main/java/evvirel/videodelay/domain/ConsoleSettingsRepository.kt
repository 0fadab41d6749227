/*
 * Declares how StoredConsoleSettings are loaded and saved; load never returns null.
 */
package evvirel.videodelay.domain

interface ConsoleSettingsRepository {
    fun load(): StoredConsoleSettings
    fun save(settings: StoredConsoleSettings)
}
