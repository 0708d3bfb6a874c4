/*
 * Closes the chat search engine when the owning DisposableEffect leaves composition or restarts.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.DisposableEffectResult
import com.zenmerex.app.ui.chat.ChatSearchUi

private class ChatSearchDisposable(private val chatSearch: ChatSearchUi) : DisposableEffectResult {
    override fun dispose() = chatSearch.engine.close()
}
