package evvirel.videodelay.domain

/**
 * Per-detector tuning of the pose gate. Each built-in profile is one detector's
 * set of thresholds, and [overridden] replaces a single field from a
 * `name=value` assignment.
 */
data class PoseModelProfile(
    val name: String,
    val confidenceFloor: Double,
    val minimumJoints: Int,
    val stanceBand: Double,
    val anchorNear: Double,
    val dwellRatio: Double,
    val minimumVotes: Int,
    val holdRadius: Double,
    val anchorRadius: Double,
    val releaseJump: Double,
    val releaseWindow: TickSpan,
    val settleFloor: Double,
    val settleNoise: Double,
) {

    /**
     * A copy with the field named left of `=` set to the value on its right.
     *
     * `null` when there is no `=`, the name is not one of [fieldNames], the value
     * is not a finite number, or a count field's value is not a whole number
     * below 1e9.
     */
    fun overridden(assignment: String): PoseModelProfile? {
        val split = assignment.indexOf('=')
        if (split < 0) return null
        val name = assignment.substring(0, split).trimmingWhitespaces()
        // The whole text must be a number, as with Swift's `Double(_:)`, not a
        // prefix of one. A `nan`/`inf` spelling parses but is rejected as
        // non-finite.
        val text = assignment.substring(split + 1).trimmingWhitespaces()
        val value = swiftDouble(text) ?: return null
        if (!value.isFinite()) return null

        // A count must be a whole number, and small enough to convert exactly.
        val count = if (
            swiftRounded(value) == value && Math.abs(value) < 1e9
        ) {
            value.toInt()
        } else {
            null
        }

        return when (name) {
            "confidenceFloor" -> copy(confidenceFloor = value)
            "stanceBand" -> copy(stanceBand = value)
            "anchorNear" -> copy(anchorNear = value)
            "dwellRatio" -> copy(dwellRatio = value)
            "holdRadius" -> copy(holdRadius = value)
            "anchorRadius" -> copy(anchorRadius = value)
            "releaseJump" -> copy(releaseJump = value)
            "releaseWindow" -> copy(releaseWindow = TickSpan.seconds(value))
            "minimumJoints" -> copy(minimumJoints = count ?: return null)
            "minimumVotes" -> copy(minimumVotes = count ?: return null)
            "settleFloor" -> copy(settleFloor = value)
            "settleNoise" -> copy(settleNoise = value)
            else -> null
        }
    }

    companion object {
        /** Tuning for the Vision body-pose detector, revision 2. */
        val visionRevision2: PoseModelProfile = PoseModelProfile(
            name = "visionRevision2",
            confidenceFloor = 0.3,
            stanceBand = 0.08,
            anchorNear = 0.4,
            dwellRatio = 2.0,
            minimumVotes = 10,
            holdRadius = 0.05,
            anchorRadius = 0.03,
            releaseJump = 0.08,
            releaseWindow = TickSpan.seconds(0.15),
            // Half of all joints, rounded up.
            minimumJoints = (Joint.allCases.size + 1) / 2,
            settleFloor = 0.015,
            settleNoise = 2.5,
        )

        /** Tuning for the BlazePose Full landmark model. */
        val blazePoseFull: PoseModelProfile = PoseModelProfile(
            name = "blazePoseFull",
            confidenceFloor = 0.02,
            stanceBand = 0.12,
            anchorNear = 0.4,
            dwellRatio = 2.0,
            minimumVotes = 10,
            holdRadius = 0.08,
            anchorRadius = 0.05,
            releaseJump = 0.08,
            releaseWindow = TickSpan.seconds(0.15),
            // Half of all joints, rounded up.
            minimumJoints = (Joint.allCases.size + 1) / 2,
            settleFloor = 0.01,
            settleNoise = 3.0,
        )

        val all: List<PoseModelProfile> = listOf(visionRevision2, blazePoseFull)

        fun named(name: String): PoseModelProfile? = all.firstOrNull { it.name == name }

        /** Trims tabs and space separators from both ends. */
        private fun String.trimmingWhitespaces(): String =
            trim { it == '\t' || it.category == CharCategory.SPACE_SEPARATOR }

        /** A whole-text decimal as its value, a non-finite spelling as NaN, anything else as `null`. */
        private fun swiftDouble(text: String): Double? = when {
            decimal.matches(text) -> text.toDouble()
            nonFinite.matches(text) -> Double.NaN
            else -> null
        }

        private val decimal = Regex("""[+-]?([0-9]+\.?[0-9]*|\.[0-9]+)([eE][+-]?[0-9]+)?""")

        /** The non-finite spellings Swift's `Double(_:)` accepts. */
        private val nonFinite = Regex("""[+-]?(nan|inf|infinity)""", RegexOption.IGNORE_CASE)

        /** The names [overridden] accepts on the left of `=`. */
        val fieldNames: List<String> = listOf(
            "confidenceFloor", "minimumJoints", "stanceBand", "anchorNear", "dwellRatio",
            "minimumVotes", "holdRadius", "anchorRadius", "releaseJump", "releaseWindow",
            "settleFloor", "settleNoise",
        )
    }
}
