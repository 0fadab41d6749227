package evvirel.videodelay.domain

/**
 * Flattens a [ReportedError] tree into text: the domain, the code, the description,
 * then reason, suggestion, and underlying errors one level deeper.
 */
object ErrorReport {
    /**
     * How deep the report descends before it stops flattening [ReportedError.underlying].
     */
    private const val MAXIMUM_DEPTH = 4

    /**
     * The text in the fixed order [domain code: description, reason,
     * suggestion], each underlying error nested one level deeper with the same shape.
     */
    fun describe(error: ReportedError): String =
        lines(error, 0).joinToString("\n")

    /**
     * A report for a plain [Throwable].
     */
    fun describe(error: Throwable): String =
        describe(reported(error, 0))

    private fun lines(error: ReportedError, depth: Int): List<String> {
        val indent = "  ".repeat(depth)
        val out = mutableListOf(
            "$indent${error.domain} ${error.code}: ${error.description}",
        )
        error.reason?.let { out += "$indent  $it" }
        error.suggestion?.let { out += "$indent  $it" }
        if (depth >= MAXIMUM_DEPTH) return out
        for (underlying in error.underlying) {
            out += lines(underlying, depth + 1)
        }
        return out
    }

    private fun reported(error: Throwable, depth: Int): ReportedError {
        val cause = error.cause
        return ReportedError(
            domain = error::class.simpleName ?: "Error",
            code = 0,
            description = error.message ?: (error::class.simpleName ?: "Error"),
            underlying = if (cause != null && cause !== error && depth < MAXIMUM_DEPTH) {
                listOf(reported(cause, depth + 1))
            } else {
                emptyList()
            },
        )
    }
}
