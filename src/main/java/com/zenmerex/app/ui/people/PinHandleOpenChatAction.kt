/*
 * Opens the chat of the given session by passing its id to onOpenChat.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.SessionInfo

internal class PinHandleOpenChatAction(private val onOpenChat: (String) -> Unit, private val s: SessionInfo) : () -> Unit {
  override operator fun invoke() = onOpenChat(s.id)
}
