package evvirel.videodelay.domain

/**
 * A pose as just its joints, plus an optional skeleton drawing. Without an explicit drawing,
 * the drawing is derived from the joints on each read.
 *
 * @param extra is the explicit skeleton drawing, or null to derive it from the joints.
 */
class Pose(
  joints: Map<Joint, NormalizedPoint>,
  private val extra: SkeletonDrawing? = null,
) {
  /**
   * toMap copies the caller's map, so later changes to that map do not alter this pose.
   */
  val joints: Map<Joint, NormalizedPoint> = joints.toMap()

  /**
   * Without an explicit drawing, each read builds a new SkeletonDrawing from the joints.
   */
  val drawing: SkeletonDrawing
    get() = extra ?: SkeletonDrawing(joints)

  fun drawn(drawing: SkeletonDrawing): Pose = Pose(joints, drawing)

  /** The segments renderable on this pose: both joints present. */
  val drawableSegments: List<Segment>
    get() = segments.filter { joints[it.a] != null && joints[it.b] != null }

  /**
   * Compares the explicit drawing, not the derived one. A pose given a drawing equal to its
   * derived one is still unequal to the same joints without one.
   */
  override fun equals(other: Any?): Boolean =
    other is Pose && joints == other.joints && extra == other.extra

  override fun hashCode(): Int = joints.hashCode() * 31 + (extra?.hashCode() ?: 0)

  /** Lists the drawing only when one was given explicitly. */
  override fun toString(): String =
    "Pose(joints=$joints${extra?.let { ", drawing=$it" } ?: ""})"

  /** A chosen candidate: its position among the candidates and the pose assembled from it. */
  data class Choice(val index: Int, val pose: Pose)

  companion object {
    /**
     * The fixed skeleton connectivity: the face chain from ear to eye to nose to eye to ear,
     * the neck to the nose, the shoulders and a synthetic root, the root to the hips, then the
     * limbs from shoulder to elbow to wrist and hip to knee to ankle.
     */
    val segments: List<Segment> = listOf(
      Segment(Joint.leftEar, Joint.leftEye),
      Segment(Joint.leftEye, Joint.nose),
      Segment(Joint.nose, Joint.rightEye),
      Segment(Joint.rightEye, Joint.rightEar),
      Segment(Joint.neck, Joint.nose),
      Segment(Joint.neck, Joint.leftShoulder),
      Segment(Joint.neck, Joint.rightShoulder),
      Segment(Joint.neck, Joint.root),
      Segment(Joint.root, Joint.leftHip),
      Segment(Joint.root, Joint.rightHip),
      Segment(Joint.leftShoulder, Joint.leftElbow),
      Segment(Joint.leftElbow, Joint.leftWrist),
      Segment(Joint.rightShoulder, Joint.rightElbow),
      Segment(Joint.rightElbow, Joint.rightWrist),
      Segment(Joint.leftHip, Joint.leftKnee),
      Segment(Joint.leftKnee, Joint.leftAnkle),
      Segment(Joint.rightHip, Joint.rightKnee),
      Segment(Joint.rightKnee, Joint.rightAnkle),
    )

    /**
     * The pose that reads as the one person in the frame: each candidate filtered
     * to the profile's confidence floor, scored by the area the survivors occupy, and the
     * largest kept.
     */
    fun chosen(candidates: List<Map<Joint, JointReading>>, profile: PoseModelProfile): Pose? =
      choice(candidates, profile)?.pose

    /** Like [chosen], but also reports which candidate survived. */
    fun choice(candidates: List<Map<Joint, JointReading>>, profile: PoseModelProfile): Choice? {
      var best: Choice? = null
      // Starting below zero lets the first qualifying candidate win even when its area is 0, such
      // as a single joint.
      var bestArea = -1.0
      candidates.forEachIndexed { index, candidate ->
        val kept = candidate.filterValues { it.confidence >= profile.confidenceFloor }
          .mapValues { it.value.point }
        // Candidates with too few confident joints never compete. If none qualify, or the list is
        // empty, the result is null.
        if (kept.size >= profile.minimumJoints) {
          val area = span(kept)
          // Strict comparison keeps the earliest candidate on a tie.
          if (area > bestArea) {
            bestArea = area
            best = Choice(index, Pose(kept))
          }
        }
      }
      return best
    }

    /** Area of the bounding box of the points, or 0 when there is no valid box. */
    private fun span(points: Map<Joint, NormalizedPoint>): Double {
      var minX = Double.POSITIVE_INFINITY
      var minY = Double.POSITIVE_INFINITY
      var maxX = Double.NEGATIVE_INFINITY
      var maxY = Double.NEGATIVE_INFINITY
      for (point in points.values) {
        minX = swiftMin(minX, point.x)
        maxX = swiftMax(maxX, point.x)
        minY = swiftMin(minY, point.y)
        maxY = swiftMax(maxY, point.y)
      }
      // With no points the bounds stay infinite and inverted, giving 0. Points (0.2, 0.3) and
      // (0.6, 0.8) give 0.4 × 0.5 = 0.2.
      return if (minX <= maxX && minY <= maxY) (maxX - minX) * (maxY - minY) else 0.0
    }
  }
}
