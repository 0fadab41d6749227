package evvirel.videodelay.domain

/** Helpers for deriving geometry from raw detections. */
object PoseGeometry {
  /**
   * Turns a reading with its origin at the bottom-left into a point with its origin at the
   * top-left corner. The x-axis is reflected only when [mirrored] is set.
   */
  fun point(x: Double, y: Double, mirrored: Boolean = false): NormalizedPoint =
    NormalizedPoint(
      if (mirrored) 1.0 - x else x,
      1.0 - y,
    )
}
