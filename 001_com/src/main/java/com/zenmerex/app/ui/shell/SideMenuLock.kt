package com.zenmerex.app.ui.shell

import androidx.compose.runtime.mutableIntStateOf

/**
 * Refcount of reasons that are blocking the opening of the side menu (drawer, dialog).
 * Reasons stack: several can be held at once.
 */
class SideMenuLock {
    private var holds by mutableIntStateOf(0)
    val locked: Boolean get() = holds > 0
    internal fun hold() { holds += 1 }
    /**
     * Never goes below zero, so an unmatched release cannot cancel a later hold.
     */
    internal fun release() { if (holds > 0) holds -= 1 }
}
