package evvirel.videodelay.domain

import kotlin.uuid.Uuid

/** Identidad de un take; por defecto un UUID aleatorio. */
data class TakeID(val raw: Uuid = Uuid.random())
