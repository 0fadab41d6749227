package evvirel.videodelay.domain

/**
 * Receiver-set bounds on what a frame may declare. The receiver allocates
 * buffers from these numbers, so the wire must never be the authority: a
 * header claiming more fragments or bytes than these is discarded.
 */
@ConsistentCopyVisibility
data class MediaFramingLimits private constructor(
    /** Frames the receiver keeps reassembling at once; bounds assembly memory. */
    val framesInFlight: Long,
    /** Most fragments one frame may declare. */
    val maxFragments: Long,
    /** Bytes one fragment may declare. */
    val fragmentBytes: Long,
    /** The ceiling on `frameByteCount`, derived from the other two. */
    val maxFrameBytes: Long,
) {
    /** A 29-byte datagram header, one fragment's body and its tag. */
    val maxRecordBytes: Long
        get() = MediaDatagramHeader.byteCount + fragmentBytes + MediaFraming.tagByteCount

    /**
     * The constructor is private and `copy` shares its visibility, so `maxFrameBytes` cannot
     * disagree with the fragment count and size.
     */
    companion object {
        /**
         * Four frames in flight, 128 fragments of 16 KiB each by default, and
         * [maxFrameBytes] derived from the fragment count and size.
         */
        operator fun invoke(
            framesInFlight: Long = 4L,
            maxFragments: Long = 128L,
            fragmentBytes: Long = 16L * 1024,
        ): MediaFramingLimits = MediaFramingLimits(
            framesInFlight = framesInFlight,
            maxFragments = maxFragments,
            fragmentBytes = fragmentBytes,
            maxFrameBytes = maxFragments * fragmentBytes,
        )

        /**
         * Standard: 128 × 16384 gives a `maxFrameBytes` of 2,097,152, and records top out at 29 +
         * 16384 + 16 = 16429 bytes.
         */
        val standard: MediaFramingLimits = invoke()
    }
}
