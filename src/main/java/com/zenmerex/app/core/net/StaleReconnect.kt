package com.zenmerex.app.core.net

/**
 * Decides whether to close a socket the backend never told us is dead.
 *
 * "Nothing has come from the backend for the window" is treated as the
 * liveness signal while the socket is claimed open. Two baselines must both
 * be stale:
 *  - [lastAt] — the backend's last ping/pong.
 *  - [heardAt] — anything at all from the backend.
 */
object StaleReconnect {
    /**
     * Both gaps must reach windowMs. With window 30000, now 100000, lastAt 60000 and heardAt
     * 75000, only 25000 has passed since heardAt, so this returns false.
     */
    fun shouldReconnect(
        dropped: Boolean,
        connected: Boolean,
        now: Long,
        lastAt: Long,
        windowMs: Long,
        heardAt: Long,
    ): Boolean = dropped && connected && now - lastAt >= windowMs && now - heardAt >= windowMs
}
