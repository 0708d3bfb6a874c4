/*
 * Effect cleanup that closes the held ChatFind when dispose is called.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import com.zenmerex.app.core.sync.ChatFind

/** The find disposer: closes the chat find. */
@Suppress("RememberInComposition", "UnusedReceiverParameter")
private class ChatScreenFindDisposable(
    private val find: ChatFind,
) : DisposableEffectResult {
    override fun dispose() {
        find.close()
    }
}
