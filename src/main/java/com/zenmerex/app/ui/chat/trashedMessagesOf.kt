package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.memory.ForgetMemory
import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.core.sync.HappierClient

/** The messages of a trashed batch, normalized; null when the fetch gave nothing. */
suspend fun trashedMessagesOf(t: ForgetMemory.Trashed, client: HappierClient, sid: String, forgetAuthor: String): List<ForgetMemory.TrashedMessage>? {
    // A null fetch gives null, not an empty list, so callers can tell no reply from no messages.
    val echoed = client.chatTrashMessages(sid, t.batch) ?: return null
    return ChatForget.trashedMessages(ChatNormalizer.normalize(echoed), forgetAuthor)
}
