package com.zenmerex.desktop.node

import androidx.compose.runtime.MutableState
import com.zenmerex.desktop.DesktopContainer

/**
 * Flips AgentsHere, then syncs [on] with the stored preference.
 */
internal suspend fun toggleAgentsHere(container: DesktopContainer, on: MutableState<Boolean>) {
    if (on.value) container.disableAgentsHere() else container.enableAgentsHere()
    // Reads the stored preference rather than negating, so [on] matches what was persisted.
    on.value = container.desktopPrefs.agentsHere
}
