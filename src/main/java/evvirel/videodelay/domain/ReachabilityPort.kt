/*
 * Declares one boolean query, isOnline, for implementations to answer.
 */
package evvirel.videodelay.domain

interface ReachabilityPort {
    fun isOnline(): Boolean
}
