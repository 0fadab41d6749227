package evvirel.videodelay.domain

/**
 * Wire-protocol constants shared by roles. Control and media traffic use two
 * distinct service types, each with its own key info.
 */
object LinkProtocol {
    /** The wire version. */
    val version: UByte = 2u

    /** Service type carrying per-emplacement control traffic. */
    const val controlServiceType: String = "_videodelay._tcp"

    /** Service type carrying per-emplacement media (frames). */
    const val mediaServiceType: String = "_videodelay-media._tcp"

    /** Local domain for both service types. */
    const val domain: String = "local."

    /** The two magic bytes: ASCII "VD". */
    val magic: Pair<UByte, UByte> = 0x56u.toUByte() to 0x44u.toUByte()

    /** The control channel's key info. */
    const val keyInfo: String = "videodelay/1"

    /** The media channel's key info — distinct from the control key's. */
    const val mediaKeyInfo: String = "videodelay/1 media"

    /** The upper bound on emplacements covered by one pairing. */
    const val maximumEmplacements: Long = 4
}
