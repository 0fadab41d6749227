package evvirel.videodelay.domain

/**
 * One reassembled frame: its sequence numbers, sensor time and size, whether it is a keyframe
 * and carries parameter sets, and how many fragments it was assembled from.
 */
data class AssembledFrame(
    val sequence: UInt,
    val extendedSequence: ULong,
    val sensorMicroseconds: ULong,
    val byteCount: Long,
    val isKeyframe: Boolean,
    val carriesParameterSets: Boolean,
    val fragmentCount: Long,
)
