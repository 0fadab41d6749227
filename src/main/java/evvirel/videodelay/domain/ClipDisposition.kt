package evvirel.videodelay.domain

/** **Where the finished clip goes.** */
enum class ClipDisposition {
    /** Saved to the library. */
    library,

    /** Handled automatically. */
    automatic,

    /** Held for review. */
    review,
    ;

    companion object {
        val allCases: List<ClipDisposition> = entries
    }
}
