package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.SessionInfo

/**
 * Opens the chat by passing only its id to the callback.
 */
internal class OpenChatAction(

  private val onOpenChat: (String) -> Unit,

  private val s: SessionInfo,

) : () -> Unit {

  override fun invoke(): Unit {

    onOpenChat(s.id)

  }

}
