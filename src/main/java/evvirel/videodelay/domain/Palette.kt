package evvirel.videodelay.domain

/** Every colour token the app reads. Two resolved instances: [light] and [dark]. */
data class Palette(
    val canvas: RGBA,
    val window: RGBA,
    val panel: RGBA,
    val popover: RGBA,
    val hairline: RGBA,
    val accentMuted: RGBA,
    val onGlass: RGBA,
    val onGlassSecondary: RGBA,
    val glassTint: RGBA,
    val solidControl: RGBA,
    val accent: RGBA,
    val success: RGBA,
    val successMuted: RGBA,
    val record: RGBA,
    val warning: RGBA,
    val grid: RGBA,
    /** Guide colours; [guideColor] cycles through them. */
    val guides: List<RGBA>,
    /** Figure-overlay colours: the tracking skeleton, the key-moment ring, and the impact arrow. */
    val skeleton: RGBA,
    val keyMoment: RGBA,
    val arrowImpact: RGBA,
) {
    /** A guide's drawn colour: cycles through [guides] by index, white when there are none. */
    fun guideColor(index: Long): RGBA {
        val size = guides.size.toLong()
        if (size == 0L) return RGBA(0xFFFFFF)
        // Double modulo keeps negative indices in range.
        return guides[(((index % size) + size) % size).toInt()]
    }

    companion object {
        /** The light scheme. */
        val light: Palette = Palette(
            canvas = RGBA(0x1C1C1E),
            window = RGBA(0xF2F2F7),
            panel = RGBA(0xFFFFFF),
            popover = RGBA(0xFFFFFF),
            hairline = RGBA(0x3C3C43, 0.290),
            accentMuted = RGBA(0x0A6CFF, 0.140),
            onGlass = RGBA(0x0A0A0A),
            onGlassSecondary = RGBA(0x3C3C43, 0.650),
            glassTint = RGBA(0xFFFFFF, 0.300),
            solidControl = RGBA(0xF2F2F7),
            accent = RGBA(0x0A6CFF),
            success = RGBA(0x248A3D),
            successMuted = RGBA(0x248A3D, 0.140),
            record = RGBA(0xD70015),
            warning = RGBA(0xB25000),
            grid = RGBA(0xFFFFFF),
            guides = listOf(
                RGBA(0x30D158),
                RGBA(0xFFD60A),
                RGBA(0xFF375F),
                RGBA(0x64D2FF),
                RGBA(0xFFFFFF),
            ),
            skeleton = RGBA(0xBF5AF2),
            keyMoment = RGBA(0x8E2FCC),
            arrowImpact = RGBA(0xFFC400),
        )

        /** The dark scheme, on a pure black canvas. */
        val dark: Palette = Palette(
            canvas = RGBA(0x000000),
            window = RGBA(0x131316),
            panel = RGBA(0x1C1F23),
            popover = RGBA(0x26292E),
            hairline = RGBA(0xFFFFFF, 0.100),
            accentMuted = RGBA(0x0A84FF, 0.200),
            onGlass = RGBA(0xFFFFFF),
            onGlassSecondary = RGBA(0xEBEBF5, 0.600),
            glassTint = RGBA(0x000000, 0.250),
            solidControl = RGBA(0x1C1C1E),
            accent = RGBA(0x0A84FF),
            success = RGBA(0x32D74B),
            successMuted = RGBA(0x32D74B, 0.180),
            record = RGBA(0xFF453A),
            warning = RGBA(0xFF9F0A),
            grid = RGBA(0xFFFFFF),
            guides = listOf(
                RGBA(0x30D158),
                RGBA(0xFFD60A),
                RGBA(0xFF375F),
                RGBA(0x64D2FF),
                RGBA(0xFFFFFF),
            ),
            skeleton = RGBA(0xBF5AF2),
            keyMoment = RGBA(0xD99BFF),
            arrowImpact = RGBA(0xFFC400),
        )

        /** The palette for the given scheme. */
        fun resolved(dark: Boolean): Palette = if (dark) Companion.dark else Companion.light
    }
}
