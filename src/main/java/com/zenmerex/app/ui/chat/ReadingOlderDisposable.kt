package com.zenmerex.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import com.zenmerex.app.core.sync.HappierClient

/** On dispose, tells the client that this token no longer reads any chat. */
private class ReadingOlderDisposable(private val client: HappierClient, private val token: Any?) : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition or when its keys change.
        client.readingOlder(token, null)
    }
}
