/*
 * Effect cleanup that asks the client to close the held session.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import com.zenmerex.app.core.sync.HappierClient

/** The session-teardown disposer (`client.closeSession` cleanup). */
@Suppress("RememberInComposition", "UnusedReceiverParameter")
private class ChatScreenSessionDisposable(
    private val sid: String?,
    private val client: HappierClient,
) : DisposableEffectResult {
    override fun dispose() {
        // With a null sid there is no session to close, so nothing is called.
        if (sid != null) client.closeSession(sid)
    }
}
