/*
 * Builds the hotkey sheet's key handler, which turns each key-down into a candidate
 * FloatingHotkeyChord and stores any conflict message beside it. It returns true for every
 * key-down except Escape and Tab, so those two reach other handlers such as hotkeySheetDismissKey.
 * Key-up events also return false. A lone modifier press is still consumed but leaves the current
 * candidate and error untouched.
 */
package com.zenmerex.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.type
import java.awt.event.KeyEvent as AwtKeyEvent

internal fun hotkeySheetCaptureKey(
    conflict: (FloatingHotkeyChord) -> String?,
    candidateState: MutableState<FloatingHotkeyChord?>,
    errorState: MutableState<String?>,
): (KeyEvent) -> Boolean = { event ->
    val nativeKey = event.key.nativeKeyCode
    val handled = event.type == KeyEventType.KeyDown && event.key != Key.Escape && event.key != Key.Tab
    // Lone modifier keys are consumed without becoming a candidate chord.
    if (handled && nativeKey !in setOf(
            AwtKeyEvent.VK_SHIFT,
            AwtKeyEvent.VK_CONTROL,
            AwtKeyEvent.VK_ALT,
            AwtKeyEvent.VK_META,
            AwtKeyEvent.VK_WINDOWS,
        )
    ) {
        // Modifier bits as FloatingHotkeyChord.fromAwt expects them: alt 1, ctrl 2, shift 4, meta 8.
        val modifiers = (if (event.isAltPressed) 1 else 0) or
            (if (event.isCtrlPressed) 2 else 0) or
            (if (event.isShiftPressed) 4 else 0) or
            (if (event.isMetaPressed) 8 else 0)
        // For Ctrl+Shift+K, modifiers is 2 or 4 = 6 and nativeKey is VK_K. fromAwt may yield null.
        candidateState.value = FloatingHotkeyChord.fromAwt(modifiers, nativeKey)
        // A null candidate gives a null error. The error is reassigned on every accepted key, so a
        // new chord clears an earlier conflict.
        errorState.value = candidateState.value?.let(conflict)
    }
    handled
}
