/*
 * Checks small helpers against known answers. The Base64 codec is compared with the JDK encoder
 * for 0 to 3 bytes, covering each padding case, and must reject malformed text. UsageSession must
 * turn arrivals and departures into stat events and format days and dates. CameraLenses must sort
 * and snap zoom stops, and UrlParts must split a URL.
 */
package evvirel.videodelay.domain

import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals

/** Job 19: small rules where a slip would go unseen: Base 64, usage sessions, lenses and links. */
class SmallRulesTest {
    @Test
    fun smallRules() {
        for (size in 0..3) {
            // The bytes are -100, -63 and -26, so every one has its high bit set.
            val bytes = ByteArray(size) { (it * 37 - 100).toByte() }
            assertEquals(Base64.getEncoder().encodeToString(bytes), Base64Swift.encode(bytes))
            assertEquals(bytes.toList(), Base64Swift.decode(Base64Swift.encode(bytes))!!.toList())
        }
        // Each is malformed: a length not a multiple of four, padding in the middle, three padding
        // signs, and a space.
        assertEquals(listOf(null, null, null, null), listOf("abc", "ab=c", "a===", "ab c").map(Base64Swift::decode))

        // A return within a minute continues the session; days count down from the first day.
        val session = UsageSession()
        assertEquals(listOf(StatEvent.newUser, StatEvent.activeDevice, StatEvent.open), session.arrived(1_000.0, null, false).events)
        session.left(1_010.0)
        // 59 s after leaving at 1 010, the return gives no events.
        assertEquals(emptyList(), session.arrived(1_069.0, "1970-01-01", true).events)
        session.left(1_100.0)
        // A 60 s gap, against 59 above, counts as a new open, but not as a new user.
        assertEquals(listOf(StatEvent.open), session.arrived(1_160.0, "1970-01-01", true).events)
        assertEquals("9999998-2026-09-29", UsageSession.day(UsageSession.firstDay + 86_400))
        // 951 782 400 s after 1970 is midnight on 29 February 2000, and the half second leaves the
        // date unchanged.
        assertEquals("2000-02-29", UsageSession.date(951_782_400.5))

        // Out of order and with 0.53, the input yields only 0.5, 1.0 and 2.0.
        val lenses = CameraLenses(listOf(2.0, 0.53, 1.0, 0.5), 0.5..10.0)
        assertEquals(listOf(0.5, 1.0, 2.0), lenses.stops)
        assertEquals(listOf(2.0, 1.0, 0.5), listOf(1.96, 1.9, 0.3).map(lenses::activeStop))

        // User info and port are kept out of the host, and the fragment out of the query.
        val url = UrlParts.parse("videodelay://me@pair:80/x?v=2&code=1#top")!!
        assertEquals(listOf("videodelay", "pair", "v=2&code=1"), listOf(url.scheme, url.host, url.query))
        // Both are rejected: the first scheme begins with a digit, and the second text has no
        // colon.
        assertEquals(listOf(null, null), listOf("1abc:x", "no scheme").map(UrlParts::parse))
    }
}
