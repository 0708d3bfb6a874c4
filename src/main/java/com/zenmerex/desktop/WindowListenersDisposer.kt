package com.zenmerex.desktop

import androidx.compose.runtime.DisposableEffectResult

import java.awt.Frame

/** Removes the main frame's window, state and component listeners when the composition leaves. */
internal class WindowListenersDisposer(
    private val frame: Frame?,
    private val told: ForegroundWindowListener,
    private val shown: ForegroundShownListener,
) : DisposableEffectResult {
    override fun dispose() {
        // told is removed both as window and as state listener, since one object serves both
        // roles; a null frame skips all three.
        frame?.removeWindowListener(told)
        frame?.removeWindowStateListener(told)
        frame?.removeComponentListener(shown)
    }
}
