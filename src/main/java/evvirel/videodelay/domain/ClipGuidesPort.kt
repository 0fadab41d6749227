package evvirel.videodelay.domain

/** Loads and stores the guides drawn for a clip, by [ClipKey]. */
interface ClipGuidesPort { fun save(guides: GuideSet, key: ClipKey); fun guides(key: ClipKey): GuideSet? }
