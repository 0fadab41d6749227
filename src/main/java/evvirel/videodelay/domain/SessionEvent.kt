/*
 * Defines the closed set of events a session can receive. Each event is either a data object with
 * no payload or a data class carrying the values that event reports. Because the interface is
 * sealed, a when over SessionEvent can be exhaustive, so adding a variant makes every such
 * exhaustive when handle it.
 */
package evvirel.videodelay.domain

sealed interface SessionEvent {
  /**
   * As data objects, payload-free events compare equal to themselves and print their own name from
   * toString.
   */
  data object appeared : SessionEvent
  data class permissionResolved(val permission: CameraPermission) : SessionEvent
  data class userChoseActivity(val activity: Activity) : SessionEvent
  data object userSwitchedCamera : SessionEvent
  data class userChoseDelay(val delay: TickSpan) : SessionEvent
  data class userChoseQuality(val quality: VideoQuality) : SessionEvent
  data class userChoseFrameRate(val rate: FrameRate) : SessionEvent
  data class userChoseRecordFrameRate(val rate: FrameRate) : SessionEvent
  data class userChoseRecordQuality(val quality: VideoQuality) : SessionEvent
  /**
   * Capabilities nest per facing, then per quality, into a set of frame rates, so a rate is never
   * listed twice for one pair.
   */
  data class cameraCapabilities(val rates: Map<CameraFacing, Map<VideoQuality, Set<FrameRate>>>) : SessionEvent
  data class userChoseZoom(val zoom: Double) : SessionEvent
  data class lensesChanged(val lenses: CameraLenses) : SessionEvent
  data class syncSampleAvailable(val available: Boolean) : SessionEvent
  data object userTappedRecord : SessionEvent
  data class userArmedAutoRecord(val on: Boolean) : SessionEvent
  data class autoRecordOpened(val from: Ticks) : SessionEvent
  data class autoRecordClosed(val reason: ShotCloseReason, val at: ClipEnd) : SessionEvent
  data object clipClosed : SessionEvent
  /**
   * truncated is nullable, so a written clip may carry no TruncationReason.
   */
  data class clipWritten(val seconds: Double, val truncated: TruncationReason?) : SessionEvent
  data class clipSaveFailed(val failure: ClipFailure, val detail: String?) : SessionEvent
  data object clipDiscarded : SessionEvent
  /**
   * Unlike clipSaveFailed, detail defaults to null here, so callers may omit it.
   */
  data class clipFailed(val failure: ClipFailure, val detail: String? = null) : SessionEvent
  data object clipResultAcknowledged : SessionEvent
  data class clipReadyForReview(val subject: ReviewSubject) : SessionEvent
  data object userSavedReviewedClip : SessionEvent
  data class reviewSaveFinished(val failure: ClipFailure?) : SessionEvent
  data object userDismissedReview : SessionEvent
  data object userDeletedReviewedClip : SessionEvent
  data class userOpenedClip(val subject: ReviewSubject) : SessionEvent
  data class thermalChanged(val level: ThermalLevel, val lowPower: Boolean) : SessionEvent
  data object secondElapsed : SessionEvent
  data class foregroundChanged(val isForeground: Boolean) : SessionEvent
  data class cameraLent(val isLent: Boolean) : SessionEvent
  data class pipelineFailed(val failure: PipelineFailure) : SessionEvent
  data class attachedToConsole(val attachment: SensorAttachment) : SessionEvent
  data object detachedFromConsole : SessionEvent
}
