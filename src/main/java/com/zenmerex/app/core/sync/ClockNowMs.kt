package com.zenmerex.app.core.sync

import com.zenmerex.app.platform.nowMs

/**
 * `() -> Long` that returns the current wall-clock time in epoch milliseconds,
 * the [AgentInstall] clock. Delegates to the platform `nowMs()`.
 */
internal object ClockNowMs : () -> Long {
    /**
     * Implementing the function type lets this object be passed wherever a () -> Long clock is
     * expected.
     */
    override fun invoke(): Long = nowMs()
}
