package evvirel.videodelay.domain

/**
 * One sample of a [SampleIndex], named by its sequence number: the counter never rewinds, so
 * a slot names the same sample for the life of the index.
 */
@JvmInline
value class Slot(val value: Long)
