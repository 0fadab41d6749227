/*
 * Builds and parses the pairing URL. url percent-encodes each query value as UTF-8 bytes. invoke
 * splits the URL with UrlParts, decodes the query into a map, then checks the version, code,
 * service and slot in that order, failing with null at the first required field that is wrong.
 */
package evvirel.videodelay.domain

import java.nio.charset.CharacterCodingException

/** The pairing payload: a URL whose query carries the protocol version,
 *  the code, the service and an optional slot. */
data class PairingPayload(
    val code: PairingCode,
    val service: String,
    val emplacement: EmplacementID?,
) {
    /** The full `videodelay://pair?…` URL. */
    val url: String?
        get() {
            val out = StringBuilder()
            out.append(scheme).append("://pair?")
            out.append("v=").append(queryEncoded(LinkProtocol.version.toString()))
            out.append("&code=").append(queryEncoded(code.text))
            out.append("&service=").append(queryEncoded(service))
            if (emplacement != null) {
                out.append("&slot=").append(
                    queryEncoded(emplacement.rawValue.toString()),
                )
            }
            return out.toString()
        }

    companion object {
        const val scheme = "videodelay"

        /** Parses a payload. A version other than [LinkProtocol.version]
        is rejected — never falls back to another wire format. */
        operator fun invoke(url: String): PairingPayload? {
            val parts = UrlParts.parse(url) ?: return null
            if (parts.scheme != scheme || parts.host != "pair") return null
            val query = parts.query ?: return null
            val params = LinkedHashMap<String, String>()
            for ((key, value) in queryItems(query)) {
                // A later duplicate overwrites an earlier value, and a key without '=' removes it,
                // so "v=1&v" leaves no version and is rejected.
                if (value != null) params[key] = value else params.remove(key)
            }
            // The version is compared as text against its toString, never numerically.
            if (params["v"] != LinkProtocol.version.toString()) return null
            val code = PairingCode(params["code"] ?: return null) ?: return null
            val service = params["service"] ?: return null
            if (service.isEmpty()) return null
            // A slot that LinkParsing.int cannot read becomes a null slot instead of rejecting the
            // payload.
            val slot = params["slot"]?.let {
                LinkParsing.int(it)?.let(EmplacementID::fromRaw)
            }
            return PairingPayload(code, service, slot)
        }

        /**
         * Characters outside this set are escaped, so '&', '=', '#', '%' and spaces can never
         * split or end the query.
         */
        private const val QUERY_KEEPS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz" +
                "0123456789-._~!\$'()*+,;:@/?"
        private const val HEX = "0123456789ABCDEF"

        private fun queryEncoded(value: String): String = buildString {
            for (byte in value.encodeToByteArray()) {
                // Masking maps the signed byte to 0..255; every byte of 128 or more, part of a
                // multibyte character, is percent-encoded.
                val code = byte.toInt() and 0xFF
                if (code < 128 && QUERY_KEEPS.indexOf(code.toChar()) >= 0) {
                    append(code.toChar())
                } else {
                    // High nibble then low, in uppercase: a space (32) becomes "%20" and 'é'
                    // becomes "%C3%A9".
                    append('%').append(HEX[code shr 4]).append(HEX[code and 0xF])
                }
            }
        }

        private fun queryItems(query: String): List<Pair<String, String?>> =
            query.split('&').map { item ->
                val separator = item.indexOf('=')
                // A bare key pairs with a null value, which the parser treats as removal; a part
                // that fails to decode is kept as raw text.
                if (separator < 0) {
                    (percentDecodedOrNull(item) ?: item) to null
                } else {
                    val rawKey = item.substring(0, separator)
                    val rawValue = item.substring(separator + 1)
                    (percentDecodedOrNull(rawKey) ?: rawKey) to
                        (percentDecodedOrNull(rawValue) ?: rawValue)
                }
            }

        private fun percentDecodedOrNull(text: String): String? {
            // Text without '%' is returned untouched, so '+' never becomes a space.
            if (!text.contains('%')) return text
            val bytes = ArrayList<Byte>()
            var index = 0
            while (index < text.length) {
                when (val character = text[index]) {
                    '%' -> {
                        // A truncated escape such as a trailing "%4" makes the whole part
                        // undecodable.
                        if (index + 3 > text.length) return null
                        val high = text[index + 1].digitToIntOrNull(16) ?: return null
                        val low = text[index + 2].digitToIntOrNull(16) ?: return null
                        bytes.add(((high shl 4) or low).toByte())
                        index += 3
                    }
                    else -> {
                        // Literal characters are re-encoded as UTF-8 so they join the escaped
                        // bytes in one sequence.
                        for (byte in character.toString().encodeToByteArray()) bytes.add(byte)
                        index += 1
                    }
                }
            }
            // Strict decoding returns null for escapes that are not valid UTF-8, such as a lone
            // "%C3".
            return try {
                bytes.toByteArray().decodeToString(throwOnInvalidSequence = true)
            } catch (_: CharacterCodingException) {
                null
            }
        }
    }
}
