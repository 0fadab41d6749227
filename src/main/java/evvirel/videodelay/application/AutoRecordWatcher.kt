package evvirel.videodelay.application

import evvirel.videodelay.domain.PoseModelProfile
import evvirel.videodelay.domain.PoseSample
import evvirel.videodelay.domain.ShotCloseReason
import evvirel.videodelay.domain.ShotCommand
import evvirel.videodelay.domain.ShotDetector
import evvirel.videodelay.domain.ShotState
import evvirel.videodelay.domain.TakeState

/**
 * Feeds pose samples to [ShotDetector] and performs the shot commands
 * it returns, counting opens and closes.
 */
class AutoRecordWatcher(
    val profile: PoseModelProfile,
    private val take: () -> TakeState,
    private val perform: (ShotCommand) -> Unit,
) {
    var shot: ShotState = ShotState()
        private set
    var lastSample: PoseSample? = null
        private set
    var opens = 0
        private set
    var closes = 0
        private set
    var lastReason: ShotCloseReason? = null
        private set

    /** A null sample resets the shot state and forgets the last sample. */
    fun receive(sample: PoseSample?) {
        if (sample == null) {
            shot = ShotState()
            lastSample = null
            return
        }
        lastSample = sample
        val (next, command) = ShotDetector.advance(shot, sample, take(), profile)
        shot = next
        when (command) {
            null -> Unit
            is ShotCommand.open -> opens++
            is ShotCommand.close -> {
                closes++
                lastReason = command.reason
            }
        }
        command?.let(perform)
    }
}
