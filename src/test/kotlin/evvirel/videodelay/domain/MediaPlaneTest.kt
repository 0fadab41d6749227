/*
 * Covers the media plane: frames cut into datagrams with binary headers, reassembled by
 * FrameAssemblyIndex with loss counts, and gated on keyframes by GOPGate and MediaSendGate. It
 * also covers AnnexBScan splitting an Annex B stream into NAL units. The datagrams helper writes
 * real headers with MediaFraming.write, so each put parses them back the way received bytes would
 * be.
 */
package evvirel.videodelay.domain

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Job 17: a frame cut into datagrams, carried over the wire format and put together again. */
class MediaPlaneTest {
    /** The datagrams of a [size]-byte frame in [piece]-byte fragments: written header, fragment size. */
    private fun datagrams(sequence: UInt, size: Long, piece: Long, key: Boolean = false) =
        (0 until (size + piece - 1) / piece).map { index ->
            val header = MediaDatagramHeader(EmplacementID.two, key, key, sequence, 1_000uL * sequence,
                size, index, (size + piece - 1) / piece, index * piece)
            // There are ceil(size / piece) fragments: 10 bytes in 4-byte pieces give 3, carrying
            // 4, 4 and 2 bytes at offsets 0, 4 and 8.
            ByteArray(MediaDatagramHeader.byteCount).also { assertTrue(MediaFraming.write(header, it)) } to
                minOf(piece, size - index * piece)
        }

    /**
     * Parses the written header back and places it with its payload length; a header that fails to
     * parse makes orNull!! throw.
     */
    private fun FrameAssemblyIndex.put(datagram: Pair<ByteArray, Long>) =
        place(MediaFraming.parse(datagram.first).orNull!!, datagram.second).outcome

    private val accepted = FragmentPlacement.Outcome.accepted
    private fun rejected(why: FragmentRejection) = FragmentPlacement.Outcome.rejected(why)

    @Test
    fun framesAreReassembledAndALostDatagramCountsItsFrameLost() {
        val index = FrameAssemblyIndex()
        val first = datagrams(1u, 10, 4, key = true)
        // Fragments 2 and 0 are accepted and a repeat of 0 is a duplicate; fragment 1 then
        // completes the frame, 10 bytes over 3 fragments.
        assertEquals(listOf(accepted, accepted, rejected(FragmentRejection.duplicate)), listOf(2, 0, 0).map { index.put(first[it]) })
        assertEquals(
            FragmentPlacement.Outcome.completed(AssembledFrame(1u, 1uL, 1_000uL, 10, true, true, 3)),
            index.put(first[1]),
        )
        // Once a frame is complete, any further datagram of it is stale.
        assertEquals(rejected(FragmentRejection.stale), index.put(first[1]))

        // Frame 2 loses its middle datagram; frame 3 arrives whole; frame 6 then takes frame 2's place.
        datagrams(2u, 9, 3).let { index.put(it[0]); index.put(it[2]) }
        datagrams(3u, 5, 3).forEach { index.put(it) }
        assertEquals(3uL to FrameAssemblyIndex.Losses(0, 0), index.newestDeliveredSequence to index.takeLosses())
        assertEquals(accepted, index.put(datagrams(6u, 8, 4)[0]))
        assertEquals(FrameAssemblyIndex.Losses(1, 1), index.takeLosses())
        // A frame 6 datagram that claims a 12-byte size contradicts the 8 bytes already placed.
        assertEquals(rejected(FragmentRejection.contradictsFrame), index.put(datagrams(6u, 12, 4)[1]))

        val wire = datagrams(7u, 8, 4)[1].first
        assertEquals(
            listOf(MediaFramingFault.tooShort, MediaFramingFault.badMagic, MediaFramingFault.fragmentOutOfRange),
            listOf(wire.copyOf(28), wire.copyOf().also { it[0] = 0 }, wire.copyOf().also { it[22] = 2 })
                .map { (MediaFraming.parse(it) as MediaFramingResult.failure).fault },
        )
        // The 32-bit wire sequence keeps counting across its wrap, both ways.
        assertEquals(0x1_0000_0001uL, MediaFraming.extend(1u, 0xFFFF_FFF0uL))
        assertEquals(0xFFFF_FFF0uL, MediaFraming.extend(0xFFFF_FFF0u, 0x1_0000_0001uL))
    }

    @Test
    fun decoderAndSenderWaitForAKeyframe() {
        val gate = GOPGate()
        // Frame 1 waits for a keyframe; after 3, the jump to 5 breaks the group, 6 has no anchor,
        // and keyframe 7 resumes decoding.
        assertEquals(
            listOf(GOPGate.Verdict.discardNoAnchor, GOPGate.Verdict.decode, GOPGate.Verdict.decode,
                GOPGate.Verdict.discardBrokenGOP, GOPGate.Verdict.discardNoAnchor, GOPGate.Verdict.decode),
            listOf(1uL to false, 2uL to true, 3uL to false, 5uL to false, 6uL to false, 7uL to true).map { gate.admit(it.first, it.second) },
        )
        val send = MediaSendGate()
        val t = { seconds: Double -> Ticks.zero + TickSpan.seconds(seconds) }
        // The first non-key frame is refused and the keyframe at the same time is admitted.
        assertEquals(listOf(false, true), listOf(send.admit(false, t(0.0)), send.admit(true, t(0.0))))
        send.noteSent(t(0.0))
        // Once the oldest frame has waited too long, skip until a keyframe finds the queue drained.
        assertEquals(listOf(true, false, false), listOf(0.4, 0.6, 0.7).map { send.admit(it == 0.7, t(it)) })
        send.noteProcessed()
        assertTrue(send.admit(true, t(0.8)))
        assertEquals(3uL, send.skipped)

        val scan = AnnexBScan()
        // Start codes of 4, 3 and 4 bytes, each followed by a 2-byte NAL unit: a header byte for
        // SPS, PPS or IDR plus one byte.
        val unit = byteArrayOf(0, 0, 0, 1, 0x67, 9, 0, 0, 1, 0x68, 8, 0, 0, 0, 1, 0x65, 7)
        assertTrue(scan.scan(unit))
        assertEquals(listOf(NALKind.sps to 2, NALKind.pps to 2, NALKind.idr to 2), (0 until scan.count).map { scan.kind(it) to scan.byteCount(it) })
        // A start code followed at once by another leaves an empty unit, and the scan fails.
        assertFalse(scan.scan(byteArrayOf(0, 0, 1, 0, 0, 1, 0x65)))
    }
}
