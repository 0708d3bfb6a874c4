/*
 * Unregisters a back dispatcher entry when the Compose effect holding it is disposed.
 */
package com.zenmerex.app.platform

import androidx.compose.runtime.DisposableEffectResult

private class BackHandlerDisposable(
    private val entry: BackDispatcher.Entry,
) : DisposableEffectResult {
    override fun dispose() {
        BackDispatcher.unregister(entry)
    }
}
