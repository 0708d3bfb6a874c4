@file:JvmName("SideMenuLockKt")

package com.zenmerex.app.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.staticCompositionLocalOf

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
