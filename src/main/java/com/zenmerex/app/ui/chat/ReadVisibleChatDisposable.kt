/*
 * Undoes a chat's foreground registration on dispose. With a window visibility callback it removes
 * this window by token; otherwise it clears the foreground session id.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import com.zenmerex.app.notify.ForegroundChat

private class ReadVisibleChatDisposable(
    private val windowOnScreen: (() -> Boolean)?,
    private val token: Any,
    private val sid: String?
) : DisposableEffectResult {
    override fun dispose() {
        // In the window branch sid is not consulted, and the session id is left unchanged.
        if (windowOnScreen != null) {
            // 有窗口可见性回调时按 token 撤下本窗。
            ForegroundChat.hideInWindow(token)
        } else if (sid != null && ForegroundChat.sessionId == sid) {
            // 只清仍指向本会话的前台会话 id。
            ForegroundChat.sessionId = null
        }
    }
}
