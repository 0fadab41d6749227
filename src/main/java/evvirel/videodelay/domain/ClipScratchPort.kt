package evvirel.videodelay.domain

/** Deletes scratch clip files: one by [discard], or any leftovers by [sweep]. */
interface ClipScratchPort { fun discard(url: String); fun sweep() }
