/*
 * On disposal, marks the round player as no longer shown, but only if it was on screen.
 */
package com.zenmerex.app.ui.video

import androidx.compose.runtime.DisposableEffectResult

class RoundPlayingDisposable(
    private val onScreen: Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        if (onScreen) RoundPlayback.shown(false)
    }
}
