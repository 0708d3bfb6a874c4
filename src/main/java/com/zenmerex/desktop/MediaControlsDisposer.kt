package com.zenmerex.desktop

import androidx.compose.runtime.DisposableEffectResult

/** Closes the media controls, if any, when the composition leaves. */
internal class MediaControlsDisposer(
    private val controls: WindowsMediaControls?,
) : DisposableEffectResult {
    override fun dispose() {
        // With null controls nothing happens; otherwise close is called on each dispose.
        controls?.close()
    }
}
