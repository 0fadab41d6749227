/*
 * Adapts the companion's readLong into a function object of type (JsonElement) -> Long?, so it can
 * be passed wherever such a function is expected.
 */
package evvirel.videodelay.domain

import kotlinx.serialization.json.JsonElement

/** Bound reference to [StoredSettings.Companion.readLong]. */
internal class StoredLongReader(
    private val receiver: StoredSettings.Companion,
) : (JsonElement) -> Long? {
    /**
     * Forwards the element unchanged, so a null from readLong reaches the caller as is.
     */
    override fun invoke(element: JsonElement): Long? =
        receiver.readLong(element)
}
