/*
 * Click action that opens a chat by handing the chat's id to the callback.
 */
package com.zenmerex.app.ui.shell

import com.zenmerex.app.core.model.SessionInfo

class OpenChatChatAction(
    private val onOpenChat: (String) -> Unit,
    private val chat: SessionInfo,
) : () -> Unit {

    override operator fun invoke() {
        return onOpenChat(chat.id)
    }
}
