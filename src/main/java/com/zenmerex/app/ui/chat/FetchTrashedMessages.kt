package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.memory.ForgetMemory
import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.core.sync.HappierClient

/** Load the messages of a trashed batch; null when they can't be fetched. */
suspend fun fetchTrashedMessages(
    t: ForgetMemory.Trashed,
    client: HappierClient,
    sid: String,
    forgetAuthor: String,
): List<ForgetMemory.TrashedMessage>? =
    client.chatTrashMessages(sid, t.batch)?.let { rows ->
        ChatForget.trashedMessages(ChatNormalizer.normalize(rows), forgetAuthor)
    }
