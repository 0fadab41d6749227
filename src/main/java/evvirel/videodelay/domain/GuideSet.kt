/*
 * Holds at most eight guides as an immutable value. Every change returns a new GuideSet, or this
 * same instance when nothing changes. The cap is enforced in two places: add refuses new guides
 * once the set is full, and invoke truncates longer lists. Removal only shrinks the list and
 * replacement keeps its size. Equality and hashing compare the guide list, so order matters.
 */
package evvirel.videodelay.domain

import kotlin.uuid.Uuid
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

/** Collection bornée de guides : au plus 8, les excédents sont ignorés. */
class GuideSet private constructor(
    private val storage: List<Guide>,
) {
    val guides: List<Guide> get() = storage

    val isFull: Boolean get() = storage.size >= maximum

    /**
     * When the set is full, the new guide is silently dropped. Callers can check isFull first.
     */
    fun add(guide: Guide): GuideSet = when {
        isFull -> this
        else -> GuideSet(storage + guide)
    }

    /**
     * Snapping runs after the endpoints are replaced, so the stored b may differ from the b passed
     * in.
     */
    fun move(id: Uuid, a: NormalizedPoint, b: NormalizedPoint): GuideSet =
        replacingFirst(id) { it.copy(a = a, b = b).snappedToAxes() }

    fun setColor(id: Uuid, index: Long): GuideSet =
        replacingFirst(id) { it.copy(colorIndex = index) }

    /**
     * Removes every guide with this id, whereas move and setColor change only the first match.
     */
    fun remove(id: Uuid): GuideSet = GuideSet(storage.filter { it.id != id })

    fun removeAll(): GuideSet = GuideSet(emptyList())

    /** Remplace le premier guide qui correspond : un id en double ne modifie qu'un guide. */
    private fun replacingFirst(id: Uuid, transform: (Guide) -> Guide): GuideSet {
        val position = storage.indexOfFirst { it.id == id }
        // For an unknown id, the same instance is returned unchanged.
        if (position < 0) return this
        val list = storage.toMutableList()
        list[position] = transform(list[position])
        return GuideSet(list)
    }

    fun toJson(): JsonObject = buildJsonObject {
        put("guides", JsonArray(storage.map { it.toJson() }))
    }

    override fun equals(other: Any?): Boolean = other is GuideSet && other.storage == storage

    override fun hashCode(): Int = storage.hashCode()

    override fun toString(): String = "GuideSet(guides=$storage)"

    companion object {
        const val maximum = 8

        /** Construit une collection en appliquant la borne de 8. */
        operator fun invoke(guides: List<Guide> = emptyList()): GuideSet =
            GuideSet(guides.take(maximum))

        /**
         * A single undecodable guide makes the whole result null, because the return inside map
         * leaves fromJson. More than eight decoded guides are cut to the first eight by invoke.
         */
        fun fromJson(json: JsonElement): GuideSet? {
            val obj = json as? JsonObject ?: return null
            val array = obj["guides"] as? JsonArray ?: return null
            val list = array.map { Guide.fromJson(it) ?: return null }
            return invoke(list)
        }
    }
}
