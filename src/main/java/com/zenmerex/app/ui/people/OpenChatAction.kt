/*
 * A callback that opens an assistant's session by its id through an optional handler.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.assistants.Assistants

/**
 * Opens the conversation.
 */
private class OpenChatAction(
    private val onOpenChat: ((String) -> Unit)?,
    private val a: Assistants.Assistant,
) : () -> Unit {
    override fun invoke() {
        // When no handler is given, the call does nothing.
        onOpenChat?.invoke(a.session.id)
    }
}
