package evvirel.videodelay.domain

/**
 * A named pairing of a link with its grid, guides, delay override, rotation
 * and link health.
 */
data class Emplacement(
    val name: String = "",
    val link: EmplacementLink = EmplacementLink.empty,
    val grid: GridSpec = GridSpec(),
    val guides: GuideSet = GuideSet(),
    val delayOverride: TickSpan? = null,
    val rotation: Long = 0,
    val health: LinkHealth = LinkHealth(),
)
