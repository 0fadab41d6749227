/*
 * Adapts the companion's readDouble into a function object of type (JsonElement) -> Double?, so it
 * can be passed wherever such a function is expected.
 */
package evvirel.videodelay.domain

import kotlinx.serialization.json.JsonElement

/** Bound reference to [StoredSettings.Companion.readDouble]. */
internal class StoredDoubleReader(
    private val receiver: StoredSettings.Companion,
) : (JsonElement) -> Double? {
    /**
     * Forwards the element unchanged, so a null from readDouble reaches the caller as is.
     */
    override fun invoke(element: JsonElement): Double? =
        receiver.readDouble(element)
}
