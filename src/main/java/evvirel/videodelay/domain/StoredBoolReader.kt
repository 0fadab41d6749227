/*
 * Adapts the companion's readBool into a function object of type (JsonElement) -> Boolean?, so it
 * can be passed wherever such a function is expected.
 */
package evvirel.videodelay.domain

import kotlinx.serialization.json.JsonElement

/** Bound reference to [StoredSettings.Companion.readBool]. */
internal class StoredBoolReader(
    private val receiver: StoredSettings.Companion,
) : (JsonElement) -> Boolean? {
    /**
     * Forwards the element unchanged, so a null from readBool reaches the caller as is.
     */
    override fun invoke(element: JsonElement): Boolean? =
        receiver.readBool(element)
}
