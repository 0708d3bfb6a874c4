package com.zenmerex.desktop

import androidx.compose.runtime.DisposableEffectResult

/** Closes the floating foreground chat when the composition leaves. */
internal class FloatingChatDisposer(
    private val foreground: FloatingForegroundChat,
) : DisposableEffectResult {
    override fun dispose() {
        // Closes unconditionally; whether it is open is not checked here.
        foreground.close()
    }
}
