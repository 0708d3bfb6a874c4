package com.zenmerex.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult

/** Runs [gone] when the effect leaves the composition. */
private class DictationRowDisposable(private val gone: () -> Unit) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves or its keys change.
     */
    override fun dispose() {
        gone()
    }
}
