package evvirel.videodelay.domain

/** NAL unit kinds the H.264 engine moves (ISO/IEC 14496-10, table 7-1). */
enum class NALKind(val rawValue: UByte) {
    other(0u),
    nonIDR(1u),
    partitionA(2u),
    idr(5u),
    sei(6u),
    sps(7u),
    pps(8u),
    accessUnitDelimiter(9u);

    val isVCL: Boolean get() = this == nonIDR || this == idr || this == partitionA

    companion object {
        val allCases: List<NALKind> = entries

        /** Maps the low five bits of a NAL header byte. */
        operator fun invoke(headerByte: UByte): NALKind {
            // The top three bits hold forbidden_zero_bit and nal_ref_idc, so masking leaves the
            // type: 0x65 maps to 5, idr.
            val raw = headerByte.toInt() and 0x1f
            // Codes this enum does not name fall back to other instead of null.
            return allCases.firstOrNull { it.rawValue.toInt() == raw } ?: other
        }

        /** Maps a raw kind code; null for codes this engine does not name. */
        fun fromRaw(raw: UByte): NALKind? {
            val code = raw.toInt()
            return allCases.firstOrNull { it.rawValue.toInt() == code }
        }
    }
}
