package com.zenmerex.desktop

import androidx.compose.runtime.DisposableEffectResult

/** Clears the container's open-notified callback when the composition leaves. */
internal class OpenNotifiedDisposer(
    private val container: DesktopContainer,
) : DisposableEffectResult {
    override fun dispose() {
        // Nulling the callback drops the reference to this composition's handler.
        container.openNotified = null
    }
}
