package evvirel.videodelay.domain

/** What this user has done, so the app knows where to pick them up. */
data class Setup(
    /** The user set a delay on purpose. */
    val hasChosenDelay: Boolean = false,
    /** The user chose to start. */
    val hasStarted: Boolean = false,
)
