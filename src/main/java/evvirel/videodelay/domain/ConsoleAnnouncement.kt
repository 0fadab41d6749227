/*
 * A closed set of notices for the console: a pairing lock with its end time, full emplacements,
 * per-emplacement sensor, format and camera problems, and a regenerated code.
 */
package evvirel.videodelay.domain

sealed interface ConsoleAnnouncement {
    data class pairingLocked(val until: Ticks) : ConsoleAnnouncement
    data object emplacementsFull : ConsoleAnnouncement
    data class sensorTooHot(val emplacement: EmplacementID) : ConsoleAnnouncement
    data class sensorFormatUnsupported(val emplacement: EmplacementID) : ConsoleAnnouncement
    data object codeRegenerated : ConsoleAnnouncement
    data class cameraUnavailable(val emplacement: EmplacementID) : ConsoleAnnouncement
}
