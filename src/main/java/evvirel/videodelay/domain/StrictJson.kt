/*
 * Turns a JSON text into a tree of Value nodes by recursive descent over one shared cursor, index,
 * which every reader advances past what it consumes. parseDocument is the entry point. parseValue
 * looks at the first character and picks the string, array, object, literal or number reader.
 * Arrays and objects call back into parseValue with depth plus one. Any syntax error throws
 * LinkDecodingFailure through fail.
 */
package evvirel.videodelay.domain

/**
 * Analizador JSON estricto (RFC 8259): salta un BOM inicial, rechaza ceros a la izquierda, números
 * sin dígito entero, controles crudos (< 0x20) en cadenas y sustitutos UTF-16 sueltos. Con clave
 * repetida conserva la PRIMERA ocurrencia. La anidación se acota a [maxDepth] niveles.
 */
internal class StrictJson(private val text: String) {
    /**
     * Cursor into text shared by every reader; each one returns with it on the first character it
     * did not consume.
     */
    private var index = 0
    /**
     * The outermost container is checked at depth 0 and the check fails at 512, so 512 nested
     * containers parse and a 513th throws.
     */
    private val maxDepth = 512

    sealed interface Value

    /**
     * parseObject passes a LinkedHashMap, so fields iterate in document order.
     */
    class Obj(val fields: Map<String, Value>) : Value

    class Arr(val items: List<Value>) : Value

    class Str(val value: String) : Value

    /** El número se conserva como texto tal cual aparece en el documento. */
    class Num(val text: String) : Value

    class Bool(val value: Boolean) : Value

    data object Null : Value

    private fun fail(): Nothing = throw LinkDecodingFailure()

    fun parseDocument(): Value {
        if (text.startsWith('\uFEFF')) index = 1
        skipWhitespace()
        val value = parseValue(0)
        skipWhitespace()
        // Anything left after the value and trailing whitespace, such as the second 1 in "1 1",
        // rejects the whole document.
        if (index != text.length) fail()
        return value
    }

    private fun skipWhitespace() {
        while (index < text.length) {
            when (text[index]) {
                '\t', '\n', '\r', ' ' -> index++
                else -> return
            }
        }
    }

    private fun parseValue(depth: Int): Value {
        if (index >= text.length) fail()
        // Any first character not listed below falls to parseNumber, which throws unless it is a
        // minus sign or digit; this is how the closing bracket in "[1,]" gets rejected.
        return when (text[index]) {
            '"' -> Str(parseString())
            '[' -> {
                if (depth >= maxDepth) fail()
                parseArray(depth)
            }
            'f' -> literal("false", Bool(false))
            'n' -> literal("null", Null)
            't' -> literal("true", Bool(true))
            '{' -> {
                if (depth >= maxDepth) fail()
                parseObject(depth)
            }
            else -> parseNumber()
        }
    }

    private fun literal(word: String, value: Value): Value {
        // Only the word itself is matched, so "nullx" passes here and the caller then fails on the
        // x.
        if (!text.startsWith(word, index)) fail()
        index += word.length
        return value
    }

    private fun parseObject(depth: Int): Obj {
        index++
        val fields = LinkedHashMap<String, Value>()
        skipWhitespace()
        // The empty object is handled before the loop so the loop can demand a key after every
        // comma, which makes a trailing comma fail at the key check.
        if (index < text.length && text[index] == '}') {
            index++
            return Obj(fields)
        }
        while (true) {
            skipWhitespace()
            if (index >= text.length || text[index] != '"') fail()
            val key = parseString()
            skipWhitespace()
            if (index >= text.length || text[index] != ':') fail()
            index++
            skipWhitespace()
            val value = parseValue(depth + 1)
            // Clave repetida: gana la primera ocurrencia.
            if (!fields.containsKey(key)) fields[key] = value
            skipWhitespace()
            if (index >= text.length) fail()
            when (text[index]) {
                ',' -> index++
                '}' -> {
                    index++
                    return Obj(fields)
                }
                else -> fail()
            }
        }
    }

    private fun parseArray(depth: Int): Arr {
        index++
        val items = ArrayList<Value>()
        skipWhitespace()
        // Same early exit as for objects; after a comma a value is required, so "[1,]" cannot end
        // the array.
        if (index < text.length && text[index] == ']') {
            index++
            return Arr(items)
        }
        while (true) {
            skipWhitespace()
            items.add(parseValue(depth + 1))
            skipWhitespace()
            if (index >= text.length) fail()
            when (text[index]) {
                ',' -> index++
                ']' -> {
                    index++
                    return Arr(items)
                }
                else -> fail()
            }
        }
    }

    private fun parseString(): String {
        index++
        val out = StringBuilder()
        while (true) {
            if (index >= text.length) fail()
            // The cursor moves past c before any check, so on return it sits just after the
            // closing quote.
            val c = text[index++]
            if (c == '"') return out.toString()
            if (c == '\\') {
                if (index >= text.length) fail()
                when (text[index++]) {
                    '"' -> out.append('"')
                    '/' -> out.append('/')
                    '\\' -> out.append('\\')
                    'b' -> out.append('\b')
                    'f' -> out.append('\u000C')
                    'n' -> out.append('\n')
                    'r' -> out.append('\r')
                    't' -> out.append('\t')
                    'u' -> {
                        val unit = hex4()
                        if (unit in 0xD800 until 0xDC00) {
                            // Un sustituto alto exige a continuación un escape con su sustituto bajo.
                            if (!text.startsWith("\\u", index)) fail()
                            // Skips the backslash and u of the second escape before reading its
                            // four digits.
                            index += 2
                            val low = hex4()
                            if (low !in 0xDC00 until 0xE000) fail()
                            out.append(unit.toChar()).append(low.toChar())
                        } else {
                            // A low surrogate with no high one before it is rejected.
                            if (unit in 0xDC00 until 0xE000) fail()
                            out.append(unit.toChar())
                        }
                    }
                    else -> fail()
                }
                // An escape is fully handled here, so the raw-character checks below are skipped.
                continue
            }
            // Characters below space, such as a raw newline, are only accepted when escaped.
            if (c < ' ') fail()
            out.append(c)
        }
    }

    private fun hex4(): Int {
        // Ensures four characters remain, so text[index++] cannot run past the end.
        if (index + 4 > text.length) fail()
        var value = 0
        repeat(4) {
            val digit = text[index++].digitToIntOrNull(16) ?: fail()
            // For "00e9" the value goes 0, 0, 14, then 14*16+9 = 233.
            value = value * 16 + digit
        }
        return value
    }

    private fun parseNumber(): Num {
        val start = index
        if (index < text.length && text[index] == '-') index++
        if (index >= text.length) fail()
        // A leading 0 ends the integer part, so in "01" the number read is "0" and the caller then
        // fails on the 1.
        if (text[index] == '0') {
            index++
        } else {
            if (text[index] !in '1'..'9') fail()
            while (index < text.length && text[index] in '0'..'9') index++
        }
        // A dot or exponent marker needs at least one digit after it, so "1." and "1e+" throw.
        if (index < text.length && text[index] == '.') {
            index++
            val digits = index
            while (index < text.length && text[index] in '0'..'9') index++
            if (index == digits) fail()
        }
        if (index < text.length && (text[index] == 'e' || text[index] == 'E')) {
            index++
            if (index < text.length && (text[index] == '+' || text[index] == '-')) index++
            val digits = index
            while (index < text.length && text[index] in '0'..'9') index++
            if (index == digits) fail()
        }
        // For example, "-0.5e+3" is kept as exactly that text and is not converted.
        return Num(text.substring(start, index))
    }
}
