/*
 * Lists the reasons a fragment can be rejected; only malformed carries further detail, as a
 * MediaFramingFault.
 */
package evvirel.videodelay.domain

sealed interface FragmentRejection {
    data object duplicate : FragmentRejection
    data object stale : FragmentRejection
    data object contradictsFrame : FragmentRejection
    data class malformed(val value: MediaFramingFault) : FragmentRejection
}
