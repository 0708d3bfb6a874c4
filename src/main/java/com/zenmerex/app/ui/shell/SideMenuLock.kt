package com.zenmerex.app.ui.shell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.staticCompositionLocalOf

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

/** Provided SideMenuLock; null when none is provided ([HoldSideMenu] then does nothing). */
val LocalSideMenuLock = staticCompositionLocalOf<SideMenuLock?> { null }

/** While active, blocks opening the side menu. */
@Composable
fun HoldSideMenu(active: Boolean) {
    val lock = LocalSideMenuLock.current ?: return
    // Keyed on active: switching it disposes the old effect before the new one runs, so every hold
    // gets exactly one release.
    DisposableEffect(lock, active) {
        if (active) lock.hold()
        onDispose { if (active) lock.release() }
    }
}
