package evvirel.videodelay.domain

/** One stroke's definition, between two joints. */
data class Segment(val a: Joint, val b: Joint)
