package evvirel.videodelay.domain

import java.text.Normalizer
import java.util.Locale
import java.util.regex.Pattern

/**
 * The text rules a search and a tidy-up rest on: what counts as white space, and the folding
 * under which "Équitation" and "equitation" are the same word.
 */
object TextFolding {
    private val whiteSpace: Pattern = Pattern.compile("\\p{IsWhite_Space}")
    private val marks: Pattern = Pattern.compile("\\p{Mn}+")

    /** Whether [codePoint] has Unicode's White_Space property (spaces, tabs, line breaks). */
    fun isWhiteSpace(codePoint: Int): Boolean =
        whiteSpace.matcher(String(Character.toChars(codePoint))).matches()

    /** [text] folded for a search: diacritics dropped (NFD, then its marks removed) and case folded. */
    fun fold(text: String): String =
        marks.matcher(Normalizer.normalize(text, Normalizer.Form.NFD)).replaceAll("")
            .uppercase(Locale.ROOT).lowercase(Locale.ROOT)
}
