package evvirel.videodelay.domain

import kotlin.test.Test
import kotlin.test.assertEquals

/** The text rules the questionnaire rests on: grapheme clusters, white space, search folding. */
class TextRulesTest {
    @Test
    fun sportSearchIgnoresCaseAccentsAndSurroundingSpace() {
        val name = { sport: Sport -> if (sport == Sport.riding) "Équitation" else sport.rawValue }
        // The no-break space and newline are trimmed, and case and the accent fold, so "EQUI"
        // finds "Équitation".
        assertEquals(listOf(Sport.riding), Sport.matching(" \u00A0EQUI\n", name))
        // A query of white space alone matches every sport.
        assertEquals(Sport.allCases, Sport.matching("\u00A0\t\u2003", name))
    }

    @Test
    fun noteIsTidiedAndClippedToSixtyGraphemes() {
        val flags = "\uD83C\uDDEB\uD83C\uDDF7" // one flag: two code points, one cluster
        val answers = QuestionnaireAnswers(
            source = DiscoverySource.other,
            sourceNote = "\u00A0 Bien\n\n\tjoue\u0301\u2003" + flags.repeat(70) + "  ",
        )
        assertEquals("Bien joue\u0301 " + flags.repeat(50), answers.sourceNote)
        // A note of white space alone becomes null.
        assertEquals(null, QuestionnaireAnswers(DiscoverySource.other, sourceNote = " \r\n\u00A0").sourceNote)
    }
}
