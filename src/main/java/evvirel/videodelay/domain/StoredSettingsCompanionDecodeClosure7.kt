package evvirel.videodelay.domain

import kotlinx.serialization.json.JsonElement

/** Bound reference to [StoredSettings.Companion.readBool]. */
internal class StoredSettingsCompanionDecodeClosure7(
    private val receiver: Any,
) : (JsonElement) -> Boolean? {
    override fun invoke(element: JsonElement): Boolean? =
        (receiver as StoredSettings.Companion).readBool(element)
}
