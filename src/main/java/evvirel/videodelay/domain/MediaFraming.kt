package evvirel.videodelay.domain

/**
 * The media wire format, pure and total.
 *
 * Parsing takes untrusted bytes from a socket on the network, so it is total:
 * any in-bounds slice parses to a typed result, never a crash.
 */
object MediaFraming {

    /** Bytes in a fragment's nonce. */
    const val nonceByteCount = 12

    /** Bytes in a fragment's authentication tag. */
    const val tagByteCount = 16

    /** Bytes in a parameter-set record's length prefix. */
    const val recordPrefixByteCount = 4

    private const val UINT32_MAX = 0xFFFF_FFFFL

    private const val UINT16_MAX = 0xFFFFL

    // One shared failure per fault, so a rejected datagram allocates nothing.
    private val failures: Array<MediaFramingResult.failure> =
        Array(MediaFramingFault.entries.size) { MediaFramingResult.failure(MediaFramingFault.entries[it]) }

    /**
     * Indexing by ordinal works because the array is built from `entries` in the same order.
     */
    private fun fail(fault: MediaFramingFault): MediaFramingResult = failures[fault.ordinal]

    /**
     * Parse a datagram header; the ciphertext still sits in the buffer after
     * the 29-byte header and decrypting is a separate call. Trailing bytes are
     * not an error, so only the header itself must exist.
     */
    fun parse(bytes: ByteArray, limits: MediaFramingLimits = MediaFramingLimits.standard): MediaFramingResult {
        return parse(bytes, 0, bytes.size, limits)
    }

    /**
     * Parse a datagram header read in place from the region
     * [`startIndex` ..`startIndex + count`) of [bytes], without carving out a
     * copy first.
     */
    fun parse(bytes: ByteArray, startIndex: Int, count: Int, limits: MediaFramingLimits = MediaFramingLimits.standard): MediaFramingResult {
        // A slice outside the buffer is a caller bug and throws, unlike bad wire bytes, which
        // return a fault.
        checkSlice(bytes, startIndex, count)
        // A datagram header is 29 bytes.
        if (count < MediaDatagramHeader.byteCount) {
            // After this check every read below stays inside the slice.
            return fail(MediaFramingFault.tooShort)
        }

        // Layout: magic 0–1, version 2, emplacement 3, flags 4, sequence 5–8, sensor time 9–16,
        // frame bytes 17–20, fragment index 21–22, fragment count 23–24, offset 25–28; 29 bytes.
        var i = startIndex
        if (bytes[i++].toUByte() != LinkProtocol.magic.first ||
            bytes[i++].toUByte() != LinkProtocol.magic.second
        ) {
            return fail(MediaFramingFault.badMagic)
        }
        if (bytes[i++].toUByte() != LinkProtocol.version) {
            return fail(MediaFramingFault.badVersion)
        }
        // The mask keeps the raw value in 0..255 instead of sign-extending.
        val emplacement = EmplacementID.fromRaw(bytes[i++].toLong() and 0xFF)
            ?: return fail(MediaFramingFault.badEmplacement)
        // Only bits 0 and 1 are read; the other flag bits are ignored.
        val flags = bytes[i++].toInt() and 0xFF
        val sequence = readUInt32(bytes, i); i += 4
        val sensorMicroseconds = readUInt64(bytes, i); i += 8
        val frameByteCount = readUInt32(bytes, i).toLong(); i += 4
        val fragmentIndex = readUInt16(bytes, i).toLong(); i += 2
        val fragmentCount = readUInt16(bytes, i).toLong(); i += 2
        val fragmentOffset = readUInt32(bytes, i).toLong(); i += 4

        // The field is an unsigned 32-bit value widened to Long, so it is never negative; this
        // rejects only zero.
        if (frameByteCount <= 0) {
            return fail(MediaFramingFault.emptyFrame)
        }
        if (frameByteCount > limits.maxFrameBytes) {
            return fail(MediaFramingFault.frameTooLarge)
        }
        // A count of zero is rejected here so the index check below has a valid range.
        if (fragmentCount < 1 || fragmentCount > limits.maxFragments) {
            return fail(MediaFramingFault.tooManyFragments)
        }
        // Only the start offset is checked against the frame size.
        if (fragmentIndex >= fragmentCount || fragmentOffset >= frameByteCount) {
            return fail(MediaFramingFault.fragmentOutOfRange)
        }

        return MediaFramingResult.success(
            MediaDatagramHeader(
                emplacement = emplacement,
                isKeyframe = flags and 0x01 != 0,
                carriesParameterSets = flags and 0x02 != 0,
                sequence = sequence,
                sensorMicroseconds = sensorMicroseconds,
                frameByteCount = frameByteCount,
                fragmentIndex = fragmentIndex,
                fragmentCount = fragmentCount,
                fragmentOffset = fragmentOffset,
            )
        )
    }

    /** Write [header] into the first 29 bytes of [into]. */
    fun write(header: MediaDatagramHeader, into: ByteArray): Boolean {
        // Bytes past the first 29 are left untouched.
        return write(header, into, 0, into.size)
    }

    /**
     * Write [header] into [count] bytes of [into] starting at [startIndex], so
     * a sender can build a whole datagram in place in one buffer. Returns
     * false -- writing nothing -- when any field falls outside its wire field
     * or the destination is too small.
     */
    fun write(header: MediaDatagramHeader, into: ByteArray, startIndex: Int, count: Int): Boolean {
        checkSlice(into, startIndex, count)
        // Every range is checked before the first byte is written, so a false result leaves the
        // destination unchanged.
        if (count < MediaDatagramHeader.byteCount ||
            header.frameByteCount !in 0..UINT32_MAX ||
            header.fragmentOffset !in 0..UINT32_MAX ||
            header.fragmentIndex !in 0..UINT16_MAX ||
            header.fragmentCount !in 1..UINT16_MAX
        ) {
            return false
        }

        var i = startIndex
        into[i++] = LinkProtocol.magic.first.toByte()
        into[i++] = LinkProtocol.magic.second.toByte()
        into[i++] = LinkProtocol.version.toByte()
        into[i++] = header.emplacement.rawValue.toByte()
        val flags = (if (header.isKeyframe) 0x01 else 0) or
            (if (header.carriesParameterSets) 0x02 else 0)
        into[i++] = flags.toByte()
        writeBigEndian(into, i, header.sequence.toLong(), 4); i += 4
        writeBigEndian(into, i, header.sensorMicroseconds.toLong(), 8); i += 8
        writeBigEndian(into, i, header.frameByteCount, 4); i += 4
        writeBigEndian(into, i, header.fragmentIndex, 2); i += 2
        writeBigEndian(into, i, header.fragmentCount, 2); i += 2
        writeBigEndian(into, i, header.fragmentOffset, 4); i += 4
        return true
    }

    /**
     * The 12-byte nonce for a fragment: a version byte (1), then the
     * emplacement raw value, then the frame's extended 64-bit sequence, then
     * the fragment index as two big-endian bytes. Written into [into]; false
     * -- writing nothing -- when [into] is too small or the index falls
     * outside its 16-bit wire field.
     */
    fun nonce(emplacement: EmplacementID, extendedSequence: ULong, fragmentIndex: Long, into: ByteArray): Boolean {
        // Layout 1 + 1 + 8 + 2 = 12 bytes. Distinct emplacement, sequence and index triples give
        // distinct nonces. Bytes past 12 are untouched.
        if (into.size < nonceByteCount || fragmentIndex !in 0..UINT16_MAX) {
            return false
        }
        var i = 0
        into[i++] = 1
        into[i++] = emplacement.rawValue.toByte()
        // `toLong` keeps the 64-bit pattern, and `writeBigEndian` shifts with `ushr`, so the top
        // bit survives.
        writeBigEndian(into, i, extendedSequence.toLong(), 8); i += 8
        writeBigEndian(into, i, fragmentIndex, 2)
        return true
    }

    /**
     * The body length a parameter-set record's prefix declares, after checking
     * it can hold more than a datagram header and its tag and declares no more
     * than [limits] permits. Returns null when the record must be dropped.
     * Needs exactly the [recordPrefixByteCount] bytes it reads.
     */
    fun recordLength(prefix: ByteArray, limits: MediaFramingLimits = MediaFramingLimits.standard): Long? {
        return recordLength(prefix, 0, prefix.size, limits)
    }

    /**
     * The body length a parameter-set record's prefix declares, read in place
     * from the region [`startIndex` ..`startIndex + count`) of [prefix]; needs
     * exactly the [recordPrefixByteCount] bytes it reads.
     */
    fun recordLength(prefix: ByteArray, startIndex: Int, count: Int, limits: MediaFramingLimits = MediaFramingLimits.standard): Long? {
        checkSlice(prefix, startIndex, count)
        // A wrong-sized prefix is dropped rather than partly read.
        if (count != recordPrefixByteCount) {
            return null
        }
        val length = readUInt32(prefix, startIndex).toLong()
        // With standard limits a length must fall in 46..16429, so a body holds at least one byte
        // beyond header and tag.
        return if (length <= MediaDatagramHeader.byteCount + tagByteCount || length > limits.maxRecordBytes) null else length
    }

    /** The 4-byte prefix declaring a body of [length], written into [into]. */
    fun writeRecordLength(length: Long, into: ByteArray): Boolean {
        // Only the 32-bit field is checked; a length above `maxRecordBytes` still writes but is
        // rejected when read.
        if (into.size < recordPrefixByteCount || length !in 0..UINT32_MAX) {
            return false
        }
        writeBigEndian(into, 0, length, 4)
        return true
    }

    /**
     * Widen a 32-bit sequence to 64 bits given the last one seen: the value
     * nearest to [previous], used to build nonces, which stays monotonic as
     * the sender wraps at 2^32.
     */
    fun extend(wire: UInt, previous: ULong): ULong {
        val period = 0x1_0000_0000uL
        val half = 0x8000_0000uL
        // Example: previous 0x1_FFFF_FFF0 and wire 5 give candidate 0x1_0000_0005. That is more
        // than half a period behind, so the result is 0x2_0000_0005.
        val candidate = (previous and 0xFFFF_FFFFuL.inv()) or wire.toULong()
        // "candidate < previous - half" in unsigned 64-bit, without underflow.
        if (candidate + half < previous &&
            candidate <= ULong.MAX_VALUE - period
        ) {
            // The second guard above keeps this addition from overflowing 64 bits.
            return candidate + period
        }
        if (candidate > previous + half &&
            candidate >= period
        ) {
            // The `candidate >= period` guard keeps this from going below zero.
            return candidate - period
        }
        return candidate
    }

    private fun checkSlice(bytes: ByteArray, startIndex: Int, count: Int) {
        // Written as `startIndex <= size - count` so `startIndex + count` cannot overflow Int.
        require(startIndex >= 0 && count >= 0 && startIndex <= bytes.size - count) {
            "slice [$startIndex, $startIndex + $count) is outside a buffer of ${bytes.size} bytes"
        }
    }

    /**
     * Masking with 0xFF stops a negative byte from sign-extending into the higher bits.
     */
    private fun readUInt16(bytes: ByteArray, i: Int): Int =
        ((bytes[i].toInt() and 0xFF) shl 8) or (bytes[i + 1].toInt() and 0xFF)

    private fun readUInt32(bytes: ByteArray, i: Int): UInt {
        var n = 0u
        for (j in 0 until 4) n = (n shl 8) or (bytes[i + j].toUInt() and 0xFFu)
        return n
    }

    private fun readUInt64(bytes: ByteArray, i: Int): ULong {
        var n = 0uL
        for (j in 0 until 8) n = (n shl 8) or (bytes[i + j].toULong() and 0xFFuL)
        return n
    }

    private fun writeBigEndian(bytes: ByteArray, i: Int, value: Long, width: Int) {
        for (j in 0 until width) {
            // Only the low `width` bytes are kept and higher bits are dropped, so callers
            // range-check first.
            bytes[i + j] = (value ushr (8 * (width - 1 - j))).toByte()
        }
    }
}
