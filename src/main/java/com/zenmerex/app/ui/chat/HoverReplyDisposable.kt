package com.zenmerex.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult

/**
 * The DisposableEffect callback that clears this row's hover when it leaves
 * composition or the effect re-runs (key change).
 */
internal class HoverReplyDisposable(private val me: Any) : DisposableEffectResult {
    /**
     * Compose calls this on leaving composition and before the effect re-runs.
     */
    override fun dispose() = HoveredMessage.exit(me)
}
