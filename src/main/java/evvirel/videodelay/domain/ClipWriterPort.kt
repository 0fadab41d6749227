package evvirel.videodelay.domain

/** Writes a clip's span from the buffer to a scratch file. */
interface ClipWriterPort {
    fun begin(start: ClipStart)
    /** Returns the finished clip (null if it was discarded as too short). */
    suspend fun end(at: ClipEnd, discardingShorterThan: TickSpan): ClipRef?
}
