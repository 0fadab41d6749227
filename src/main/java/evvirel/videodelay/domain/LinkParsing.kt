/*
 * Decodes link text into signed 64-bit integers and UUIDs, returning null on malformed input, and
 * formats UUIDs back as uppercase text. Integers are parsed digit by digit with overflow checks;
 * UUID text is checked against the hyphenated 8-4-4-4-12 layout before parsing.
 */
package evvirel.videodelay.domain

import kotlin.uuid.Uuid

/** Shared decoder for link numerics and UUIDs. */
object LinkParsing {
    /**
     * Accepts an optional sign, then one or more ASCII digits, with no whitespace.
     */
    fun int(text: String): Long? {
        if (text.isEmpty()) return null
        var index = 0
        var negative = false
        if (text[0] == '+' || text[0] == '-') {
            negative = text[0] == '-'
            index = 1
        }
        if (index == text.length) return null
        // Accumulated as a negative value so that Long.MIN_VALUE is representable.
        var value = 0L
        while (index < text.length) {
            val c = text[index]
            if (c !in '0'..'9') return null
            val digit = (c - '0').toLong()
            // Stops before value * 10 - digit would fall below Long.MIN_VALUE.
            if (value < (Long.MIN_VALUE + digit) / 10) return null
            value = value * 10 - digit
            index++
        }
        if (!negative) {
            // Unsigned "9223372036854775808" accumulates to Long.MIN_VALUE, which has no positive
            // counterpart.
            if (value == Long.MIN_VALUE) return null
            value = -value
        }
        return value
    }

    fun uuid(text: String): Uuid? {
        // Hex digits in either case; hyphens are required at indices 8, 13, 18 and 23.
        if (text.length != 36) return null
        for (i in text.indices) {
            val c = text[i]
            val separator = i == 8 || i == 13 || i == 18 || i == 23
            if (separator) {
                if (c != '-') return null
            } else if (c !in '0'..'9' && c !in 'a'..'f' && c !in 'A'..'F') return null
        }
        return Uuid.parse(text.lowercase())
    }

    /**
     * Uppercase output still passes uuid(), which lowercases before parsing.
     */
    fun uuidString(id: Uuid): String = id.toString().uppercase()
}
