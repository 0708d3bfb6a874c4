package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.memory.ForgetMemory
import com.zenmerex.app.core.sync.HappierClient

/** Restore a trashed batch; returns its error, if any. */
suspend fun restoreTrashError(client: HappierClient, sid: String, t: ForgetMemory.Trashed): String? =
    client.restoreChatTrash(sid, t.batch).error
