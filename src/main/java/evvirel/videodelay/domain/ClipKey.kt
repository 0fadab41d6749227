package evvirel.videodelay.domain

/** Which namespace a clip's guides live under: a stored [TakeID] or an [asset] id. */
sealed interface ClipKey {
    data class take(val take: TakeID) : ClipKey
    data class asset(val asset: String) : ClipKey
}
