/*
 * Closes the given message content worker when the owning DisposableEffect leaves composition or
 * its keys change.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.DisposableEffectResult

import com.zenmerex.app.core.model.MessageContentWorker

fun contentWorkerOnDispose(contentWorker: MessageContentWorker): DisposableEffectResult {
    return object : DisposableEffectResult {
        override fun dispose() {
            contentWorker.close()
        }
    }
}
