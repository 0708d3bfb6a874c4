package com.zenmerex.desktop

import androidx.compose.runtime.DisposableEffectResult

/** Resets the single-instance show callback to a no-op when the composition leaves. */
internal class ShowHandlerDisposer(
    private val instance: SingleInstance,
) : DisposableEffectResult {
    override fun dispose() {
        // Uses the shared no-op instead of null, so onShow stays non-null.
        instance.onShow = NoOpShowHandler
    }
}
