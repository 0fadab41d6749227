/*
 * Defines the fixed set of spoken announcement kinds.
 */
package evvirel.videodelay.domain

/** What the app announces aloud. */
enum class Announcement {
    recordUnavailableInLive,
    bufferStillFilling,
    thermalCritical,
    autoRecordDisarmedByHeat,
    autoRecordTakeTooLong,
    backgroundSaveFailed,
    savedWithoutLayers,
    ;

    companion object {
        /**
         * Holds every constant in declaration order, so new cases appear here automatically.
         */
        val allCases: List<Announcement> = entries
    }
}
