/*
 * Closes the chat search engine when a Compose DisposableEffect leaves composition.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult

class ChatSearchDisposer(private val chatSearch: ChatSearchUi?) : DisposableEffectResult {
    /**
     * If there is no search UI or no engine, nothing is closed.
     */
    override fun dispose() { chatSearch?.engine?.close() }
}
