package evvirel.videodelay.domain

/** One node in an error report. Plain data, no platform type. */
data class ReportedError(
    val domain: String,
    val code: Long,
    val description: String,
    val reason: String? = null,
    val suggestion: String? = null,
    val underlying: List<ReportedError> = emptyList(),
)
