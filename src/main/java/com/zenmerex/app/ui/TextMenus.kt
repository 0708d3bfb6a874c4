package com.zenmerex.app.ui

import androidx.compose.foundation.ComposeFoundationFlags

/**
 * Turns off Compose's new context menu so text uses the classic menus.
 */
fun useClassicTextMenus() {
    // This is a process-wide flag, so every text field in the app is affected.
    ComposeFoundationFlags.isNewContextMenuEnabled = false
}
