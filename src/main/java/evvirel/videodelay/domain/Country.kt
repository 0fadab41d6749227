package evvirel.videodelay.domain

import java.util.Locale

/** Country codes for statistics events. */
object Country {
    /** The code used when no valid country is known. */
    const val UNKNOWN: String = "ZZ"

    /** The upper-cased two-letter code, or [UNKNOWN] unless it consists of exactly two ASCII letters A-Z. */
    fun code(region: String?): String {
        val code = region?.uppercase(Locale.ROOT) ?: return UNKNOWN
        return if (code.length == 2 && code.all { it in 'A'..'Z' }) code else UNKNOWN
    }

    /** The kind names of the given events: "active" for an active device, "new" for a new user. */
    fun kinds(events: List<StatEvent>): List<String> = buildList {
        if (StatEvent.activeDevice in events) add("active")
        if (StatEvent.newUser in events) add("new")
    }
}
