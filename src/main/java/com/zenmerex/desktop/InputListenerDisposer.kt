package com.zenmerex.desktop

import androidx.compose.runtime.DisposableEffectResult

import java.awt.Toolkit
import java.awt.event.AWTEventListener

/** Removes the global AWT input listener when the composition leaves. */
internal class InputListenerDisposer(
    private val listener: AWTEventListener,
) : DisposableEffectResult {
    override fun dispose() {
        // Must be the same listener instance that was added, or removal does nothing.
        Toolkit.getDefaultToolkit().removeAWTEventListener(listener)
    }
}
