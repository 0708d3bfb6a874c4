package com.zenmerex.app.core.sync

import kotlinx.coroutines.delay

/**
 * Real suspending `delay` used as the [AgentInstall] clock's wait.
 */
internal class ClockDelay : suspend (Long) -> Unit {
    /**
     * The wait is cancellable, and a zero or negative time returns at once.
     */
    override suspend fun invoke(timeMillis: Long) = delay(timeMillis)
}
