package com.zenmerex.desktop

import androidx.compose.runtime.DisposableEffectResult

/** Clears the container's exit handler when the composition leaves. */
internal class ExitHandlerDisposer(
    private val container: DesktopContainer,
) : DisposableEffectResult {
    override fun dispose() {
        // Clears whatever handler is set, even one installed by another composition.
        container.onExit = null
    }
}
