package com.zenmerex.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult

/** Releases the keep-screen-on claim when the live talk view leaves the composition. */
class ScreenOnDisposer(private val platform: ChatPlatform) : DisposableEffectResult {
    /**
     * Clears keep-screen-on whenever this effect leaves the composition.
     */
    override fun dispose() = platform.keepScreenOn(false)
}
