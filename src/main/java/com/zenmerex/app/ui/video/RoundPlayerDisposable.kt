/*
 * Ends a round player's effect by removing the engine from RoundAutoplay, then MediaFocus, and
 * only then releasing the engine itself.
 */
package com.zenmerex.app.ui.video

import androidx.compose.runtime.DisposableEffectResult

import com.zenmerex.app.core.player.MediaFocus

class RoundPlayerDisposable(
    private val engine: VideoEngine,
) : DisposableEffectResult {
    override fun dispose() {
        RoundAutoplay.release(engine)
        MediaFocus.release(engine)
        engine.release()
    }
}
