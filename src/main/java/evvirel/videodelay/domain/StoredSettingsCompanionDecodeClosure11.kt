package evvirel.videodelay.domain

import kotlin.uuid.Uuid
import kotlinx.serialization.json.JsonElement

/** Bound reference to [StoredSettings.Companion.readUuid]. */
internal class StoredSettingsCompanionDecodeClosure11(
    private val receiver: Any,
) : (JsonElement) -> Uuid? {
    override fun invoke(element: JsonElement): Uuid? =
        (receiver as StoredSettings.Companion).readUuid(element)
}
