package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.memory.ForgetMemory
import com.zenmerex.app.core.sync.HappierClient

/** Restores the trashed batch of the chat; returns the error, if any. */
suspend fun restoreChatTrashError(client: HappierClient, sid: String, t: ForgetMemory.Trashed): String? =
    client.restoreChatTrash(sid, t.batch).error
