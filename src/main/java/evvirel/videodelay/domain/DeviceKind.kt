/*
 * Parses device kinds from raw strings in two ways: strict parsing returns null on a miss, while
 * the lenient form never returns null or camera.
 */
package evvirel.videodelay.domain

enum class DeviceKind(val rawValue: String) {
    mac("mac"),
    ipad("ipad"),
    iphone("iphone"),
    android("android"),
    windows("windows"),
    other("other"),
    camera("camera");

    companion object {
        val allCases: List<DeviceKind> = entries

        /**
         * Matches exactly and case-sensitively, so "Mac" gives null.
         */
        fun fromRaw(raw: String): DeviceKind? = allCases.firstOrNull { it.rawValue == raw }

        // Unknown values and camera both fall back to other.
        operator fun invoke(lenient: String): DeviceKind =
            when (val k = fromRaw(lenient)) {
                null -> other
                camera -> other
                else -> k
            }
    }
}
