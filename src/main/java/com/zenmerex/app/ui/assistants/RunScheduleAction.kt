package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Run a server-mutating action for the Schedule tab, then bump [reload].
 * Exceptions are surfaced into [error] instead of crashing.
 */
private suspend fun runScheduleAction(
    block: suspend () -> Unit,
    error: MutableState<String?>,
    reload: MutableIntState,
) {
    try {
        block()
    } catch (e: Throwable) {
        error.value = e.message ?: "Не получилось"
    }
    // Bumped after success and failure alike, so the tab reloads even when the action failed.
    reload.intValue = reload.intValue + 1
}
