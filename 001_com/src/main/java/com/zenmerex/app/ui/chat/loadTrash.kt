package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.memory.ForgetMemory
import com.zenmerex.app.core.sync.HappierClient

/** Loads the trash for a whole-chat forget from the chat trash and the
 *  message's node trash. */
suspend fun loadTrash(client: HappierClient, sid: String, mid: String?): ForgetMemory.Trash =
    ForgetMemory.loadTrash(
        { chatTrashSession(client, sid) },
        { trashMessageNode(mid, client, sid) })
