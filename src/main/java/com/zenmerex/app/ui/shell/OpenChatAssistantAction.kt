/*
 * Click action that opens an assistant's chat by handing its session id to the callback.
 */
package com.zenmerex.app.ui.shell

import com.zenmerex.app.core.assistants.Assistants

class OpenChatAssistantAction(
    private val onOpenChat: (String) -> Unit,
    private val a: Assistants.Assistant,
) : () -> Unit {

    override operator fun invoke() {
        return onOpenChat(a.session.id)
    }
}
