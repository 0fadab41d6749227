/*
 * Adapts the companion's readUuid into a function object of type (JsonElement) -> Uuid?, using the
 * kotlin.uuid Uuid type, so it can be passed wherever such a function is expected.
 */
package evvirel.videodelay.domain

import kotlin.uuid.Uuid
import kotlinx.serialization.json.JsonElement

/** Bound reference to [StoredSettings.Companion.readUuid]. */
internal class StoredUuidReader(
    private val receiver: StoredSettings.Companion,
) : (JsonElement) -> Uuid? {
    /**
     * Forwards the element unchanged, so a null from readUuid reaches the caller as is.
     */
    override fun invoke(element: JsonElement): Uuid? =
        receiver.readUuid(element)
}
