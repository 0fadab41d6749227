package evvirel.videodelay.domain

import kotlin.uuid.Uuid

/**
 * What the console's encrypted channel is keyed from: the pairing [code] a camera must know,
 * and the [consoleID] that names the console advertising it.
 */
data class KeyMaterial(val code: PairingCode, val consoleID: Uuid)
