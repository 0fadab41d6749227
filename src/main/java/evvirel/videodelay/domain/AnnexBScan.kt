package evvirel.videodelay.domain

/**
 * Scans a buffer in Annex-B framing and records where each NAL sits.
 *
 * Backed by preallocated slots rather than a growable list. `capacity` must be
 * at least the largest number of NALs a single packet can hold, otherwise a
 * scan reports failure.
 */
class AnnexBScan(capacity: Long = 64) {

    private val size = maxOf(1L, capacity).toInt()
    private val startCodeOffsets = IntArray(size)
    private val startCodeLengths = IntArray(size)
    private val offsets = IntArray(size)
    private val byteCounts = IntArray(size)
    private val kinds = Array(size) { NALKind.other }

    /** How many NALs the last `scan` found. */
    var count: Int = 0
        private set

    operator fun get(index: Int): NALRange = NALRange(
        startCodeOffsets[index],
        startCodeLengths[index],
        offsets[index],
        byteCounts[index],
        kinds[index],
    )

    fun startCodeOffset(index: Int): Int = startCodeOffsets[index]
    fun startCodeLength(index: Int): Int = startCodeLengths[index]
    fun offset(index: Int): Int = offsets[index]
    fun byteCount(index: Int): Int = byteCounts[index]
    fun kind(index: Int): NALKind = kinds[index]

    /**
     * Walk the whole buffer and fill `count`. Returns false when no start code is
     * found, a NAL is empty, or a NAL would not fit.
     */
    fun scan(bytes: ByteArray): Boolean = scan(bytes, 0, bytes.size)

    /** Scan the `length` bytes starting at `offset`, without first copying them out. */
    fun scan(bytes: ByteArray, offset: Int, length: Int): Boolean {
        checkSlice(bytes, offset, length)
        count = 0

        val end = offset + length
        var code = startCode(bytes, offset, end)
        if (code < 0) return false
        while (true) {
            val codeLength = startCodeLengthAt(bytes, code)
            val start = code + codeLength
            val next = startCode(bytes, start, end)
            val stop = if (next >= 0) next else end

            val nalLength = stop - start
            if (nalLength <= 0) return false
            if (count >= size) return false

            startCodeOffsets[count] = code - offset
            startCodeLengths[count] = codeLength
            offsets[count] = start - offset
            byteCounts[count] = nalLength
            kinds[count] = NALKind(bytes[start].toUByte())
            count++

            if (next < 0) return true
            code = next
        }
    }

    /** Index of the first coded slice NAL, if the scan found one. */
    val firstVCLIndex: Int?
        get() {
            for (index in 0 until count) {
                if (kinds[index].isVCL) return index
            }
            return null
        }

    /** Index of the sequence parameter set, if the scan found one. */
    val spsIndex: Int?
        get() {
            for (index in 0 until count) {
                if (kinds[index] == NALKind.sps) return index
            }
            return null
        }

    /** Index of the picture parameter set, if the scan found one. */
    val ppsIndex: Int?
        get() {
            for (index in 0 until count) {
                if (kinds[index] == NALKind.pps) return index
            }
            return null
        }

    /**
     * `true` only when every start code is four bytes long, at least one coded
     * slice was found, and nothing but coded slices follows the first one.
     */
    val allowsInPlaceRewrite: Boolean
        get() {
            var seenVCL = false
            for (index in 0 until count) {
                if (startCodeLengths[index] != 4) return false
                if (kinds[index].isVCL) {
                    seenVCL = true
                } else if (seenVCL) {
                    return false
                }
            }
            return seenVCL
        }

    /**
     * An FNV-1a digest over the SPS and PPS bodies. Returns null when either
     * parameter set is missing.
     */
    fun parameterSetFingerprint(bytes: ByteArray): ULong? =
        parameterSetFingerprint(bytes, 0, bytes.size)

    /**
     * `scan`'s sibling for an `offset`-based buffer.
     *
     * @throws IllegalArgumentException when the slice does not fit inside `bytes`.
     */
    fun parameterSetFingerprint(bytes: ByteArray, offset: Int, length: Int): ULong? {
        checkSlice(bytes, offset, length)
        val sps = spsIndex ?: return null
        val pps = ppsIndex ?: return null
        var hash = -0x340d631b7bdddcdbL
        hash = absorb(hash, bytes, offset + offsets[sps], byteCounts[sps])
        hash = absorb(hash, bytes, offset + offsets[pps], byteCounts[pps])
        return hash.toULong()
    }

    private fun absorb(seed: Long, bytes: ByteArray, from: Int, byteCount: Int): Long {
        var hash = seed
        for (index in from until from + byteCount) {
            hash = (hash xor (bytes[index].toLong() and 0xff)) * 0x100000001b3L
        }
        return hash
    }

    private fun startCode(bytes: ByteArray, from: Int, end: Int): Int {
        // A start code is at least three bytes, so stop where one could not begin.
        for (index in from until end - 2) {
            if (bytes[index] != 0.toByte() || bytes[index + 1] != 0.toByte()) continue
            if (bytes[index + 2] == 1.toByte()) return index
            if (bytes[index + 2] == 0.toByte() && index + 3 < end && bytes[index + 3] == 1.toByte()) return index
        }
        return -1
    }

    private fun startCodeLengthAt(bytes: ByteArray, code: Int): Int =
        if (bytes[code + 2] == 1.toByte()) 3 else 4

    private fun checkSlice(bytes: ByteArray, offset: Int, length: Int) {
        require(offset >= 0 && length >= 0 && offset <= bytes.size - length) {
            "slice [$offset, $offset + $length) is outside a buffer of ${bytes.size} bytes"
        }
    }
}
