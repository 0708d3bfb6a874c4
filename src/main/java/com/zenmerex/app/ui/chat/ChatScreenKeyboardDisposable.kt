/*
 * Effect cleanup that hides the software keyboard, when a controller is present, and then clears
 * focus.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

/** Hides the keyboard and clears focus when the chat leaves composition. */
@Suppress("RememberInComposition", "UnusedReceiverParameter")
private class ChatScreenKeyboardDisposable(
    private val keyboard: SoftwareKeyboardController?,
    private val leaveFocus: FocusManager,
) : DisposableEffectResult {
    override fun dispose() {
        keyboard?.hide()
        // With force = true, focus is cleared even when the focused node would otherwise refuse to
        // release it.
        leaveFocus.clearFocus(force = true)
    }
}
