/*
 * Detaches a chat window's activation and visibility listeners from its frame once the composition
 * effect that registered them ends.
 */
package com.zenmerex.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope

/** Leaving composition removes the listeners. */
class WindowListenerDisposer(
    private val frame: FrameWindowScope,
    private val events: WindowActivationListener,
    private val shown: ComponentVisibilityListener,
) : DisposableEffectResult {
    override fun dispose() {
        // AWT removes only the listener objects it is given, so these must be the same instances
        // that were added.
        frame.window.removeWindowListener(events)
        frame.window.removeComponentListener(shown)
    }
}
