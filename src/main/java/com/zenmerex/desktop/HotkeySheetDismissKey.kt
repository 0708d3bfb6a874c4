/*
 * Builds a key handler that calls dismiss on an Escape key-down and reports it handled. Any other
 * event, including an Escape key-up, returns false.
 */
package com.zenmerex.desktop

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal fun hotkeySheetDismissKey(dismiss: () -> Unit): (KeyEvent) -> Boolean = { event ->
    val handled = event.type == KeyEventType.KeyDown && event.key == Key.Escape
    if (handled) dismiss()
    handled
}
