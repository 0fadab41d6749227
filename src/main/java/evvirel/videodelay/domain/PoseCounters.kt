package evvirel.videodelay.domain

/** Snapshot of pose detection counters and state. */
data class PoseCounters(
  val hertz: Double = 0.0,
  val ticksSkipped: ULong = 0u,
  val decodeErrors: ULong = 0u,
  val isOn: Boolean = false,
  val isDetecting: Boolean = false,
)
