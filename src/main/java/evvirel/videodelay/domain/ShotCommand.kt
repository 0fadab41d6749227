package evvirel.videodelay.domain

/** Commands that open and close a shot. */
sealed interface ShotCommand {

    /** A shot opened at [from]. */
    data class open(val from: Ticks) : ShotCommand

    /** The shot ended, for [reason], at [at]. */
    data class close(
        val reason: ShotCloseReason,
        val at: ClipEnd
    ) : ShotCommand
}
