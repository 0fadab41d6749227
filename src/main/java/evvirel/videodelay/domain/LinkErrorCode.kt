package evvirel.videodelay.domain

/**
 * The finite set of failures the link can be asked to carry.
 */
enum class LinkErrorCode(
    val rawValue: String,
) {
    version("E_VERSION"),
    auth("E_AUTH"),
    busy("E_BUSY"),
    full("E_FULL"),
    unsupported("E_UNSUPPORTED"),
    thermal("E_THERMAL"),
    ;

    companion object {
        fun fromRaw(raw: String): LinkErrorCode? = entries.firstOrNull { it.rawValue == raw }

        val allCases: List<LinkErrorCode> = entries
    }
}
