package evvirel.videodelay.domain

import kotlinx.serialization.json.JsonElement

/** Bound reference to [StoredSettings.Companion.readLong]. */
internal class StoredSettingsCompanionDecodeClosure20(
    private val receiver: Any,
) : (JsonElement) -> Long? {
    override fun invoke(element: JsonElement): Long? =
        (receiver as StoredSettings.Companion).readLong(element)
}
