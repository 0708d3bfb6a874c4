package com.zenmerex.app.core.outbox

// Escalating, capped retry-delay schedule: attempts beyond the last step keep the last delay.
object SendBackoff {
    private val stepsMs = longArrayOf(2_000, 5_000, 10_000, 20_000, 40_000, 60_000)

    /**
     * Attempt is 1-based and clamped: 0 or below gives 2 s, 7 onward gives 60 s.
     */
    fun delayMs(attempt: Int): Long = stepsMs[(attempt - 1).coerceIn(0, stepsMs.size - 1)]
}
