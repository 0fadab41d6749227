/*
 * Stores a welcome record whose byte-array salt would otherwise be compared and hashed by
 * reference, so equality, hashing and text output use its contents instead.
 */
package evvirel.videodelay.domain

/** Welcome to a newly connected emplacement: its identity, the configuration to assume, and the media-plane
 *  credentials. */
data class Welcome(
    val slot: Long,
    val name: String,
    val config: StartSpec,
    val mediaSalt: ByteArray,
    val mediaService: String,
    val mediaPort: Long,
) {
    /**
     * Keeps only the emplacement's raw value in slot.
     */
    constructor(
        emplacement: EmplacementID,
        name: String,
        config: StartSpec,
        mediaSalt: ByteArray,
        mediaService: String,
        mediaPort: Long,
    ) : this(emplacement.rawValue, name, config, mediaSalt, mediaService, mediaPort)

    /**
     * Null when fromRaw yields no emplacement for slot; rebuilt on every read.
     */
    val emplacement: EmplacementID? get() = EmplacementID.fromRaw(slot)

    /**
     * The generated data-class equals would compare mediaSalt by reference.
     */
    override fun equals(other: Any?): Boolean =
        other is Welcome && slot == other.slot && name == other.name && config == other.config &&
            mediaSalt.contentEquals(other.mediaSalt) && mediaService == other.mediaService &&
            mediaPort == other.mediaPort

    override fun hashCode(): Int {
        var h = slot.hashCode()
        h = 31 * h + name.hashCode()
        h = 31 * h + config.hashCode()
        // The content hash keeps hashCode consistent with the content-based equals.
        h = 31 * h + mediaSalt.contentHashCode()
        h = 31 * h + mediaService.hashCode()
        h = 31 * h + mediaPort.hashCode()
        return h
    }

    override fun toString(): String =
        "Welcome(slot=$slot, name=$name, config=$config, mediaSalt=${mediaSalt.toHex()}, " +
            "mediaService=$mediaService, mediaPort=$mediaPort)"

    /**
     * Masking with 0xff maps negative bytes to 0..255, so -1 prints as "ff", and padStart prints
     * 10 as "0a".
     */
    private fun ByteArray.toHex(): String =
        joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
}
