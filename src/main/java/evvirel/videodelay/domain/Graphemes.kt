package evvirel.videodelay.domain

import java.util.regex.Pattern

/**
 * Text as the user sees it: extended grapheme clusters (Unicode UAX #29), so an accented
 * letter, a flag or a family emoji counts as one character and is never cut in two.
 *
 * The JDK's `\X` does the cutting: on Java 17 `java.text.BreakIterator` still splits flags
 * and joined emoji, `\X` does not.
 */
object Graphemes {
    private val cluster: Pattern = Pattern.compile("\\X")

    /** The extended grapheme clusters of [text], in order. */
    fun clusters(text: String): List<String> {
        val matcher = cluster.matcher(text)
        val out = mutableListOf<String>()
        while (matcher.find()) out += matcher.group()
        return out
    }

    /** The Unicode code points (scalars) of [text]. */
    fun codePoints(text: String): List<Int> = text.codePoints().toArray().toList()

    /** [text] without the clusters of white space and line breaks at either end. */
    fun trimmingWhitespacesAndNewlines(text: String): String {
        val all = clusters(text)
        val isBlank = { c: String -> codePoints(c).all(TextFolding::isWhiteSpace) }
        val first = all.indexOfFirst { !isBlank(it) }
        if (first < 0) return ""
        return all.subList(first, all.indexOfLast { !isBlank(it) } + 1).joinToString("")
    }
}
