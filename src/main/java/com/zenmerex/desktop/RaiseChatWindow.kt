package com.zenmerex.desktop

import androidx.compose.ui.window.FrameWindowScope
import java.awt.Frame

/**
 * Brings the window forward once the model has been asked to raise it: un-minimises it
 * if iconified, then moves it to the front and requests focus.
 */
internal fun FrameWindowScope.raiseChatWindow(model: ChatWindowModel) {
    // Any raise above zero brings the window forward each time this runs.
    if (model.raise > 0) {
        WindowJournal.command("chat", "raised from the main window")
        if (window.extendedState and Frame.ICONIFIED != 0) {
            // Clears only the ICONIFIED bit, so a maximised window comes back maximised.
            window.extendedState = window.extendedState and Frame.ICONIFIED.inv()
        }
        window.toFront()
        window.requestFocus()
    }
}
