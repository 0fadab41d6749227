package evvirel.videodelay.domain

/** What the operator sees in the delayed picture: zoom and scan. */
@ConsistentCopyVisibility
data class PictureZoom private constructor(
    val scale: Double,
    val offsetX: Double,
    val offsetY: Double,
) {
    val isIdentity: Boolean
        get() = scale == 1.0 && offsetX == 0.0 && offsetY == 0.0

    /** Keeps edges of the picture from entering the view. */
    fun clamped(width: Double, height: Double): PictureZoom {
        val maximumX = swiftMax(0.0, (width * scale - width) / 2)
        val maximumY = swiftMax(0.0, (height * scale - height) / 2)
        return invoke(
            scale = scale,
            offsetX = swiftMin(maximumX, swiftMax(-maximumX, offsetX)),
            offsetY = swiftMin(maximumY, swiftMax(-maximumY, offsetY)),
        )
    }

    fun panned(dx: Double, dy: Double, width: Double, height: Double): PictureZoom =
        invoke(scale, offsetX + dx, offsetY + dy).clamped(width, height)

    companion object {
        const val maximumScale: Double = 6.0

        /** Builds a zoom with the scale kept between 1 and [maximumScale]. */
        operator fun invoke(scale: Double = 1.0, offsetX: Double = 0.0, offsetY: Double = 0.0): PictureZoom =
            PictureZoom(swiftMin(maximumScale, swiftMax(1.0, scale)), offsetX, offsetY)

        val identity: PictureZoom = invoke()

        fun pinched(
            start: PictureZoom,
            fromX: Double,
            fromY: Double,
            factor: Double,
            toX: Double,
            toY: Double,
            width: Double,
            height: Double,
        ): PictureZoom {
            val anchorX = width / 2
            val anchorY = height / 2
            // The content point under the start pinch centre, in stage coordinates.
            val contentX = (fromX - anchorX - start.offsetX) / start.scale
            val contentY = (fromY - anchorY - start.offsetY) / start.scale
            val scale = swiftMin(maximumScale, swiftMax(1.0, start.scale * factor))
            return invoke(
                scale,
                toX - anchorX - contentX * scale,
                toY - anchorY - contentY * scale,
            ).clamped(width, height)
        }
    }
}
