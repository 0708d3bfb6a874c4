package com.zenmerex.desktop

import androidx.compose.runtime.DisposableEffectResult

/** Disposer with nothing to clean up. */
internal class EmptyDisposer : DisposableEffectResult {
    /**
     * For effects with nothing to undo; dispose has no side effects.
     */
    override fun dispose() = Unit
}
