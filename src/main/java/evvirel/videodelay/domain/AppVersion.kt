package evvirel.videodelay.domain

/** Builds a key of the form "version (build)". */
object AppVersion {

    /** Null when either value is missing or malformed. */
    fun key(version: String?, build: String?): String? {
        if (version == null || build == null) return null

        // An empty version or a doubled dot leaves an empty part, which fails the digit check.
        val components = version.split('.')
        // Only ASCII '0' to '9' count.
        val digits = { text: String, most: Int ->
            text.length in 1..most && text.all { it in '0'..'9' }
        }
        // One to four components of up to four digits each.
        if (components.isEmpty() || components.size > 4) return null
        if (!components.all { digits(it, 4) }) return null

        // The build is one group of up to nine digits.
        if (!digits(build, 9)) return null

        // "1.2.3" and "42" give "1.2.3 (42)".
        return "$version ($build)"
    }
}
