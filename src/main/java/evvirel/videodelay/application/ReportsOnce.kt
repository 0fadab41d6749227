package evvirel.videodelay.application

import java.util.concurrent.atomic.AtomicBoolean

/**
 * A thread-safe gate that closes after the first claim: exactly one caller sees true,
 * and every later or concurrent caller sees false.
 */
class ReportsOnce {

    private val claimed: AtomicBoolean = AtomicBoolean(false)

    /**
     * Claims the one-time slot. Returns true for exactly the first caller;
     * false for every caller after, including a concurrent one racing the claim
     * (compareAndSet is the atomic boundary).
     */
    fun claim(): Boolean = claimed.compareAndSet(false, true)
}
