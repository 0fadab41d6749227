package evvirel.videodelay.domain

/**
 * The closed set of messages exchanged over the link.
 */
sealed interface LinkMessage {

    // handshake
    data class hello(val value: Hello) : LinkMessage

    data class welcome(val value: Welcome) : LinkMessage

    data class reject(val value: LinkErrorCode) : LinkMessage

    data object ready : LinkMessage

    // control
    data class start(val value: StartSpec) : LinkMessage
    data object stop : LinkMessage
    data class reconfigure(val value: Reconfigure) : LinkMessage

    // clock probing
    data class probe(val value: Probe) : LinkMessage
    data class probeAck(val value: ProbeAck) : LinkMessage

    // status
    data object heartbeat : LinkMessage
    data class status(val value: SensorStatus) : LinkMessage
    data object sleep : LinkMessage
    data object wake : LinkMessage
    data class error(val value: LinkErrorCode) : LinkMessage

    /** The encoded wire line, without a trailing newline. */
    fun encoded(): ByteArray? =
        LinkMessageCoding.encode(this).toString().encodeToByteArray()

    companion object {
        /** Longest number token accepted before the parse step. */
        const val MAX_NUMBER_LENGTH = 64

        /**
         * Malformed or unknown lines yield null instead of failing; a line with
         * an overlong number token is dropped too, before it is decoded.
         */
        fun decode(data: ByteArray): LinkMessage? =
            if (hasOverlongNumber(data)) null
            else try {
                LinkMessageCoding.decode(data)
            } catch (_: LinkDecodingFailure) {
                null
            }

        internal fun hasOverlongNumber(data: ByteArray): Boolean {
            var inString = false
            var escaped = false
            var run = 0
            for (b in data) {
                val c = b.toInt().toChar()
                if (inString) {
                    when {
                        escaped -> escaped = false
                        c == '\\' -> escaped = true
                        c == '"' -> inString = false
                    }
                    continue
                }
                when (c) {
                    in '0'..'9', '-', '+', '.', 'e', 'E' -> {
                        run++
                        if (run > MAX_NUMBER_LENGTH) return true
                    }

                    '"' -> {
                        inString = true; run = 0
                    }

                    else -> run = 0
                }
            }
            return false
        }
    }
}
