package com.zenmerex.desktop

import androidx.compose.runtime.DisposableEffectResult

/** Disposes the tray when the composition leaves. */
internal class TrayDisposer(
    private val tray: DesktopTray,
) : DisposableEffectResult {
    override fun dispose() {
        // Disposes the tray passed in at creation, even if it was replaced since.
        tray.dispose()
    }
}
