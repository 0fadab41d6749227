package evvirel.videodelay.domain

/** Why a shot ended. */
enum class ShotCloseReason {
    /** The gesture it started with ended. */
    gestureEnded,

    /** It ran past the maximum length. */
    tooLong,

    /** Its archer was lost. */
    archerLost,

    /** The clock jumped while the shot was open. */
    clockJumped;

    companion object {
        /**
         * Every reason, in declaration order, the same as entries.
         */
        val allCases: List<ShotCloseReason> = entries
    }
}
