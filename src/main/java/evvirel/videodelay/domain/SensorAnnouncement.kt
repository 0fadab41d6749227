/*
 * Closed set of five sensor status cases, so an exhaustive when over it must handle each one;
 * three of them carry an emplacement, attempt number or error code.
 */
package evvirel.videodelay.domain

sealed interface SensorAnnouncement {
    data class attached(val emplacement: EmplacementID) : SensorAnnouncement
    data object detached : SensorAnnouncement

    /** Carries the attempt number. */
    data class reconnecting(val attempt: Long) : SensorAnnouncement

    data class refused(val code: LinkErrorCode) : SensorAnnouncement

    data object backgroundEndsTheLink : SensorAnnouncement
}
