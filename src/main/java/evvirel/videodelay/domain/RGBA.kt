/*
 * Color as four double channels, which can be built from a packed RGB integer.
 */
package evvirel.videodelay.domain

data class RGBA(
    val red: Double,
    val green: Double,
    val blue: Double,
    val alpha: Double = 1.0,
) {
    /**
     * Bits above 23 are ignored, so 0xFF8000 yields red 1.0, green 128/255 and blue 0.
     */
    constructor(hex: Int, alpha: Double = 1.0) : this(
        ((hex ushr 16) and 0xFF) / 255.0,
        ((hex ushr 8) and 0xFF) / 255.0,
        (hex and 0xFF) / 255.0,
        alpha,
    )

    fun opacity(value: Double): RGBA = copy(alpha = swiftMin(1.0, swiftMax(0.0, value)))
}
