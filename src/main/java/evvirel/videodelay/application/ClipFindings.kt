package evvirel.videodelay.application

import evvirel.videodelay.domain.KeyMomentKind
import evvirel.videodelay.domain.SpeedSample

/** The result of classifying a clip: whether it holds a shot, which key-moment kinds it
 *  holds, its speed sample if one was measured, and whether it holds a hold. */
data class ClipFindings(
    val isShot: Boolean = false,
    val kinds: Set<KeyMomentKind> = emptySet(),
    val speed: SpeedSample? = null,
    val hasHold: Boolean = false,
)
