package com.zenmerex.app.ui.chat

import kotlinx.coroutines.flow.StateFlow

/** Platform window listing and the currently chosen window. */
interface ScreenWindows {
    /** Capturable windows now. */
    suspend fun list(): List<ScreenWindow>
    /** The chosen window, or null when none is chosen. */
    val chosen: StateFlow<ScreenWindow?>
    /**
     * Takes null, matching the null that chosen uses for no choice.
     */
    fun choose(window: ScreenWindow?)
}
