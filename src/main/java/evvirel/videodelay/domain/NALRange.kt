package evvirel.videodelay.domain

/** A located NAL unit inside a byte buffer. */
data class NALRange(
    /** Offset of the start-code prefix. */
    val startCodeOffset: Int,
    /** Length of the prefix (3 for 00 00 01, 4 for 00 00 00 01). */
    val startCodeLength: Int,
    /** Offset of the first payload byte (the header byte). */
    val offset: Int,
    val byteCount: Int,
    val kind: NALKind
)
