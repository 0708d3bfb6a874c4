package com.zenmerex.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import java.awt.KeyboardFocusManager
import java.awt.Window
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import javax.swing.SwingUtilities

/** Registers the composable's layout with [LocalTitleBarHits] under [key] and deregisters when it leaves the tree. */
@Composable
private fun Modifier.hitArea(key: String, hits: TitleBarHitTest = LocalTitleBarHits.current): Modifier {
    // Changing key or hits disposes the effect, so the old entry is removed before the new one is
    // registered.
    DisposableEffect(key, hits) { onDispose { hits.remove(key) } }
    return onGloballyPositioned { hits.update(key, it) }
}

/**
 * Sends a Ctrl (or Ctrl+Shift) press and release of [keyCode] to the current focus owner,
 * falling back to the window's most recent focus owner or the window itself.
 */
private fun sendCtrl(window: Window?, keyCode: Int, shift: Boolean = false) {
    // Deferred to the AWT event dispatch thread, so the focus owner is read after the current
    // event finishes.
    SwingUtilities.invokeLater {
        val focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner
            ?: window?.mostRecentFocusOwner ?: window ?: return@invokeLater
        val mods = InputEvent.CTRL_DOWN_MASK or if (shift) InputEvent.SHIFT_DOWN_MASK else 0
        val now = System.currentTimeMillis()
        // Only pressed and released events are sent, with no KEY_TYPED, so no character is
        // produced.
        focused.dispatchEvent(KeyEvent(focused, KeyEvent.KEY_PRESSED, now, mods, keyCode, KeyEvent.CHAR_UNDEFINED))
        focused.dispatchEvent(KeyEvent(focused, KeyEvent.KEY_RELEASED, now, mods, keyCode, KeyEvent.CHAR_UNDEFINED))
    }
}
