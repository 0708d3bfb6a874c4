package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

import kotlinx.serialization.json.JsonElement

/** Move the chat session to the trash. */
suspend fun trashChatSession(client: HappierClient, sid: String): JsonElement? =
    client.chatTrash(sid)
