package evvirel.videodelay.domain

@ConsistentCopyVisibility
data class FrameAspect private constructor(val ratio: Double) {
    companion object {
        // Non-finite ratios fall back to 1.0; the result is clamped to [0.1, 10.0].
        operator fun invoke(ratio: Double): FrameAspect =
            FrameAspect(swiftMin(10.0, swiftMax(0.1, if (ratio.isFinite()) ratio else 1.0)))

        val square = invoke(1.0)
    }
}
