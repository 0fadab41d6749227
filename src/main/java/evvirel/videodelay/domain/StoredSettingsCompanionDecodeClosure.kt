package evvirel.videodelay.domain

import kotlinx.serialization.json.JsonElement

/** Bound reference to [StoredSettings.Companion.readDouble]. */
internal class StoredSettingsCompanionDecodeClosure(
    private val receiver: Any,
) : (JsonElement) -> Double? {
    override fun invoke(element: JsonElement): Double? =
        (receiver as StoredSettings.Companion).readDouble(element)
}
