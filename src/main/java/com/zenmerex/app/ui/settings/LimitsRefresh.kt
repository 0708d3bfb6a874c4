package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.sync.HappierClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Re-read usage, one refresh at a time.
 *
 * Fire-and-forget: the refresh runs in the caller's scope and [running] drops back to false when it ends.
 */
internal object LimitsRefresh {
    /**
     * One flag for the whole process, shared by every client and scope.
     */
    val running = MutableStateFlow(false)

    /**
     * A call made while a refresh is running returns at once and is not queued.
     */
    fun start(client: HappierClient, scope: CoroutineScope) {
        if (running.value) return
        running.value = true
        scope.launch {
            // Ask the daemon for fresh usage, whatever its age.
            runCatching { client.refreshUsageIfStale(0L) }
            // Then have the accounts store refresh each credential's usage too.
            runCatching { client.getAccounts().refreshUsage() }
            // Both calls are wrapped, so this reset is reached even when both fail.
            running.value = false
        }.invokeOnCompletion { running.value = false }
    }
}
