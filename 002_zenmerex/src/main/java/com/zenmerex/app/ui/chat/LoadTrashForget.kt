package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.memory.ForgetMemory
import com.zenmerex.app.core.sync.HappierClient

/** Load the trash for the chat session and its memory node. */
suspend fun loadTrashForget(
    client: HappierClient,
    sid: String,
    mid: String?,
    slug: String,
): ForgetMemory.Trash =
    ForgetMemory.loadTrash(
        { trashChatSession(client, sid) },
        { trashNode(mid, client, sid, slug) },
    )
