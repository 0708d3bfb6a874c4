package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient
import kotlinx.serialization.json.JsonElement

/** Trashes the whole chat on the server. */
suspend fun chatTrashSession(client: HappierClient, sid: String): JsonElement = client.chatTrash(sid)
