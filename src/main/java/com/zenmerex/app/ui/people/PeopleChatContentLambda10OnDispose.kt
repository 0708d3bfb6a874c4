/*
 * Returns the cleanup that a chat's DisposableEffect runs when it ends, undoing the chat's open
 * state on the client and in ForegroundChat.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.DisposableEffectResult

import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.notify.ForegroundChat

/**
 * При уходе с экрана: снять отметку открытого чата, закрыть сессию
 * и убрать чат из переднего плана.
 */
fun sessionOnDispose(
    client: HappierClient,
    sessionId: String,
    windowOnScreen: (() -> Unit)?,
    foregroundChat: ForegroundChat,
    token: Any,
): DisposableEffectResult {
    return object : DisposableEffectResult {
        override fun dispose() {
            // Clears the open-chat marker only if it still names this session, so a marker set by
            // another chat stays.
            if (client.openPeopleChat.value == sessionId) {
                client.openPeopleChat.value = null
            }
            client.closeSession(sessionId)
            // With a window callback, hiding goes through the token; otherwise the shared
            // sessionId is cleared only if it still matches.
            if (windowOnScreen != null) {
                foregroundChat.hideInWindow(token)
            } else if (foregroundChat.sessionId == sessionId) {
                foregroundChat.sessionId = null
            }
        }
    }
}
