package evvirel.videodelay.domain

import kotlin.math.floor
import kotlin.uuid.Uuid
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/** JSON number readers. */
object OverlayJson {
    /** A real JSON number, finite. JSON booleans are neither numbers nor
     *  missing fields; quoted numerals are not JSON numbers. */
    fun double(element: JsonElement?): Double? {
        val number = number(element) ?: return null
        val value = number.content.toDoubleOrNull() ?: return null
        // Literals that overflow a Double, such as 1e999, parse to infinity and are rejected here.
        return if (value.isFinite()) value else null
    }

    /** A real integral JSON number that fits in a Long. */
    fun long(element: JsonElement?): Long? {
        val number = number(element) ?: return null
        // Plain integer literals skip the Double path so values beyond 2^53 keep every digit. A
        // literal that overflows Long gives null rather than falling through.
        if (integerLiteral.matches(number.content)) {
            return number.content.toLongOrNull()
        }
        // Other spellings of a whole number, such as 1e3 or 5.0, are accepted; 1e3 gives 1000.
        val value = number.content.toDoubleOrNull() ?: return null
        if (!value.isFinite() || value != floor(value)) return null
        if (value !in Long.MIN_VALUE.toDouble()..<Long.MAX_VALUE.toDouble()) {
            return null
        }
        return value.toLong()
    }

    /** JSON boolean literal. Quoted booleans are not booleans. */
    fun bool(element: JsonElement?): Boolean? {
        val value = element as? JsonPrimitive ?: return null
        if (value is JsonNull || value.isString) return null
        return when (value.content) {
            "true" -> true
            "false" -> false
            else -> null
        }
    }

    /** Exact JSON UUID strings. */
    fun uuid(element: JsonElement?): Uuid? {
        val value = element as? JsonPrimitive ?: return null
        if (value is JsonNull
            || !value.isString
            || !uuidShape.matches(value.content)
        ) {
            return null
        }
        // The shape check admits either hex case, and lowercasing makes both cases give the same
        // Uuid.
        return Uuid.parse(value.content.lowercase())
    }

    private fun number(element: JsonElement?): JsonPrimitive? {
        val value = element as? JsonPrimitive ?: return null
        if (value is JsonNull || value.isString) return null
        // Unquoted boolean primitives carry the content "true" or "false" and must not count as
        // numbers.
        if (value.content == "true" || value.content == "false") return null
        return value
    }

    private val integerLiteral = Regex("-?[0-9]+")
    private val uuidShape = Regex(
        "[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}",
    )
}
