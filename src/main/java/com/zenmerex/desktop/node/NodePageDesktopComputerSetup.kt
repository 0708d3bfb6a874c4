package com.zenmerex.desktop.node

import androidx.compose.runtime.MutableState
import com.zenmerex.desktop.DesktopContainer

/**
 * Turns AgentsHere on for this computer. On failure the exception's message (or its class name)
 * goes to [error]; [busy] is cleared either way.
 */
internal suspend fun desktopComputerSetup(
    container: DesktopContainer,
    on: MutableState<Boolean?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        container.enableAgentsHere()
        // Set only after enabling returns; on failure [on] keeps its previous value, possibly
        // null.
        on.value = true
    } catch (e: Exception) {
        error.value = e.message ?: e::class.java.simpleName
    } finally {
        busy.value = false
    }
}
