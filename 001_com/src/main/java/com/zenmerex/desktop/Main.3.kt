package com.zenmerex.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import com.zenmerex.app.ui.lock.LockGate
import com.zenmerex.desktop.lock.WindowsUserCheck
import java.awt.Frame

// The lock-screen gate, its key handling, and the themed desktop wrapper.
@Composable
fun Locked(container: DesktopContainer, content: @Composable () -> Unit) {
    val window = LocalAppWindow.current
    // The check is rebuilt whenever the window changes.
    val userCheck = remember(window) { WindowsUserCheck({ window }) }
    // Auto-lock is allowed only while the window exists, is showing and is not minimized.
    LockGate(
        lock = container.lock,
        userCheck = userCheck,
        canAutoLock = {
            window != null && window.isShowing &&
                (window.extendedState and Frame.ICONIFIED) == 0
        },
        content = content,
    )
}

// While locked, a key-down of Enter or NumPadEnter asks for the sign-in
// again, and every keystroke is reported as handled by returning true.
fun lockedKeys(container: DesktopContainer, e: KeyEvent): Boolean {
    // When unlocked, returning false leaves the key to normal handling.
    if (!container.lock.locked.value) return false
    if (
        e.type == KeyEventType.KeyDown &&
        (e.key == Key.Enter || e.key == Key.NumPadEnter)
    ) {
        container.lock.askAgain.tryEmit(Unit)
    }
    // Returning true for every key while locked keeps keystrokes from reaching the content behind
    // the lock screen.
    return true
}

@Composable
fun DesktopThemed(
    container: DesktopContainer,
    content: @Composable () -> Unit,
) = AppWindowTheme(
    prefs = container.prefs,
    desktop = container.desktopPrefs,
    remoteFiles = container.remoteFiles,
) {
    content()
}
