/*
 * Adapts the companion's readString into a function object of type (JsonElement) -> String?, so it
 * can be passed wherever such a function is expected.
 */
package evvirel.videodelay.domain

import kotlinx.serialization.json.JsonElement

/** Bound reference to [StoredSettings.Companion.readString]. */
internal class StoredStringReader(
    private val receiver: StoredSettings.Companion,
) : (JsonElement) -> String? {
    /**
     * Forwards the element unchanged, so a null from readString reaches the caller as is.
     */
    override fun invoke(element: JsonElement): String? =
        receiver.readString(element)
}
