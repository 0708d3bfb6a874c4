package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.memory.ForgetMemory
import com.zenmerex.app.core.sync.HappierClient

/** Restores a whole trashed chat and returns the text describing the result. */
suspend fun restoreWholeWords(t: ForgetMemory.Trashed, client: HappierClient, sid: String, mid: String?): String {
    // The node step is null when there is no message id.
    val back = ForgetMemory.restoreWhole(
        t,
        { restoreChatTrashError(client, sid, t) },
        mid?.let { { trashNode(client, it, sid) } })
    return ChatForget.wholeBackWords(back, System.currentTimeMillis())
}
