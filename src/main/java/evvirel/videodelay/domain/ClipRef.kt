package evvirel.videodelay.domain

/** The finished clip: a scratch file. */
data class ClipRef(
    /** The scratch file. */
    val url: String,
    /** What was written. May be shorter than asked — see [truncated]. */
    val seconds: Double,
    /** Non-null when [seconds] is shorter than asked. */
    val truncated: TruncationReason?,
    /** The tick the clip was opened at, if known. */
    val openedAt: Ticks? = null,
)
