package com.zenmerex.app.ui.files

import androidx.compose.runtime.DisposableEffectResult

/** Closes the mounted view, if any, when its composition leaves. */
internal class PresentMediaCloser(private val mounted: AutoCloseable?) : DisposableEffectResult {
    override fun dispose() {
        // Null when nothing was mounted; leaving the composition then does nothing.
        mounted?.close()
    }
}
