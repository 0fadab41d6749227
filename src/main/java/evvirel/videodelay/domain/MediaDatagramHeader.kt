/*
 * Groups one datagram's values: emplacement, keyframe and parameter-set flags, sequence, sensor
 * time and fragment position within a frame.
 */
package evvirel.videodelay.domain

/**
 * As a data class, equality, hashing and copy cover all nine properties.
 */
data class MediaDatagramHeader(
    val emplacement: EmplacementID,
    val isKeyframe: Boolean,
    /** Whether this datagram carries codec parameter sets. */
    val carriesParameterSets: Boolean,
    val sequence: UInt,
    val sensorMicroseconds: ULong,
    val frameByteCount: Long,
    val fragmentIndex: Long,
    val fragmentCount: Long,
    val fragmentOffset: Long,
) {
    /**
     * A compile-time constant, readable without any instance.
     */
    companion object { const val byteCount = 29 }
}
