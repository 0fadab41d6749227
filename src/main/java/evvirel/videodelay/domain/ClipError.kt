package evvirel.videodelay.domain

/** An open/finish failure: the machine bucket + a human-readable detail. */
data class ClipError(val failure: ClipFailure, val detail: String) : Exception(detail)
