/*
 * Converts byte arrays to and from padded Base64 text using ALPHABET, where every three bytes
 * become four characters; decode returns null for bad input instead of throwing.
 */
package evvirel.videodelay.domain

/**
 * Standard Base 64 with padding.
 */
object Base64Swift {

    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

    fun encode(bytes: ByteArray): String = buildString {
        var i = 0
        while (i < bytes.size) {
            val b0 = bytes[i].toInt() and 0xFF
            val b1 = if (i + 1 < bytes.size) bytes[i + 1].toInt() and 0xFF else 0
            val b2 = if (i + 2 < bytes.size) bytes[i + 2].toInt() and 0xFF else 0
            append(ALPHABET[b0 shr 2])
            append(ALPHABET[((b0 and 0x03) shl 4) or (b1 shr 4)])
            // A missing byte becomes '=', so a single byte 0x41 encodes as "QQ==".
            append(if (i + 1 < bytes.size) ALPHABET[((b1 and 0x0F) shl 2) or (b2 shr 6)] else '=')
            append(if (i + 2 < bytes.size) ALPHABET[b2 and 0x3F] else '=')
            i += 3
        }
    }

    /** Returns `null` rather than throwing on malformed input. */
    fun decode(text: String): ByteArray? {
        if (text.length % 4 != 0) return null
        val padding = when {
            text.endsWith("==") -> 2
            text.endsWith("=") -> 1
            else -> 0
        }
        // Each padding character removes one output byte, so "QQ==" gives 4/4*3-2 = 1 byte, and an
        // empty string gives an empty array.
        val out = ByteArray(text.length / 4 * 3 - padding)
        var o = 0
        var i = 0
        while (i < text.length) {
            val last = i + 4 == text.length
            var group = 0
            for (k in 0 until 4) {
                val c = text[i + k]
                val sextet = when {
                    // '=' counts as a zero sextet only in the trailing padding slots of the last
                    // group; anywhere else indexOf returns -1 and decoding fails.
                    c == '=' && last && k >= 4 - padding -> 0
                    else -> ALPHABET.indexOf(c)
                }
                if (sextet < 0) return null
                group = (group shl 6) or sextet
            }
            val count = 3 - if (last) padding else 0
            for (k in 0 until count) {
                // Byte k takes bits 23-16, 15-8, then 7-0 of the 24-bit group.
                out[o++] = (group shr (16 - 8 * k)).toByte()
            }
            i += 4
        }
        return out
    }
}
