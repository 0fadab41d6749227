package evvirel.videodelay.domain

import kotlinx.serialization.json.JsonElement

/** Bound reference to [StoredSettings.Companion.readString]. */
internal class StoredSettingsCompanionDecodeClosure17x1(
    private val receiver: Any,
) : (JsonElement) -> String? {
    override fun invoke(element: JsonElement): String? =
        (receiver as StoredSettings.Companion).readString(element)
}
