package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.memory.ForgetMemory
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.serialization.json.JsonElement

/** Trashes the given message's own node; null when there is no message id. */
suspend fun trashMessageNode(mid: String?, client: HappierClient, sid: String): JsonElement? =
    mid?.let { ForgetMemory.nodeTrash(client, it, sid, trash = true) }
