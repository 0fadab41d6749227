/*
 * Holds a pairing code from 0 to 9999, built only through the companion factories, which return
 * null on out-of-range or malformed input.
 */
package evvirel.videodelay.domain

/** The four-digit pairing code. */
@ConsistentCopyVisibility
data class PairingCode private constructor(val digits: UShort) {
    /**
     * Zero-padding turns 7 into "0007", the four-character form the string factory expects.
     */
    val text: String get() = digits.toString().padStart(4, '0')

    companion object {
        operator fun invoke(digits: Long): PairingCode? {
            if (digits !in 0..9_999) return null
            return PairingCode(digits.toUShort())
        }

        /** Strict: exactly four ASCII decimal digits. */
        operator fun invoke(text: String): PairingCode? {
            if (text.length != 4) return null
            // This check rejects signed text such as "+123", which toLong would otherwise accept.
            if (text.any { it !in '0'..'9' }) return null
            return invoke(text.toLong())
        }
    }
}
