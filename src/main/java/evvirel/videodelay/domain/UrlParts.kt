/*
 * Splits URL text into scheme, host and query by string scanning, returning null for a missing or
 * malformed scheme.
 */
package evvirel.videodelay.domain

internal class UrlParts(
    val scheme: String,
    val host: String?,
    val query: String?,
) {
    companion object {
        fun parse(text: String): UrlParts? {
            val scheme = text.substringBefore(':', "")
            // Text without a colon yields an empty scheme, hence null; the scheme must also start
            // with a letter.
            if (scheme.isEmpty() || !scheme[0].isLetter()) return null
            if (scheme.any { !it.isLetterOrDigit() && it != '+' && it != '-' && it != '.' }) return null
            // The fragment is cut first, so "x:a?b#c" gives query "b".
            var after = text.substring(scheme.length + 1).substringBefore('#')
            val query = if (after.contains('?')) after.substringAfter('?') else null
            after = if (after.contains('?')) after.substringBefore('?') else after
            var host: String? = null
            // Without a leading "//" the host stays null.
            if (after.startsWith("//")) {
                val withoutAuthority = after.substring(2)
                val slash = withoutAuthority.indexOf('/')
                var authority = if (slash < 0) withoutAuthority else withoutAuthority.substring(0, slash)
                // Userinfo and a port are stripped while bracketed colons are kept, so
                // "//u@[::1]:80/p" gives host "[::1]".
                val at = authority.lastIndexOf('@')
                if (at >= 0) authority = authority.substring(at + 1)
                val colon = authority.lastIndexOf(':')
                authority = if (colon > authority.lastIndexOf(']')) authority.substring(0, colon) else authority
                host = authority
            }
            return UrlParts(scheme, host, query)
        }
    }
}
