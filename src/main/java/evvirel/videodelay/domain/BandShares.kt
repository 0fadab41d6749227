package evvirel.videodelay.domain

/** Shares of the leading and the trailing band. */
data class BandShares(val leading: Long, val trailing: Long)
