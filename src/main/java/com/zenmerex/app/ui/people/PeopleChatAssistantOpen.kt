/*
 * Passes the assistant's session id to onOpenChat on each call; with a null callback it does
 * nothing.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.assistants.Assistants

private class PeopleChatAssistantOpen(
    private val onOpenChat: ((String) -> Unit)?,
    private val a: Assistants.Assistant,
) : () -> Unit {
    override fun invoke() {
        onOpenChat?.invoke(a.session.id)
    }
}
