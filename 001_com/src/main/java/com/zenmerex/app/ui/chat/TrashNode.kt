package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.memory.ForgetMemory
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.serialization.json.JsonElement

/** Trashes the given message's own node. */
suspend fun trashNode(client: HappierClient, m: String, sid: String): JsonElement = ForgetMemory.nodeTrash(client, m, sid, trash = true)

/** Move the memory node to the trash, if there is one. */
suspend fun trashNode(mid: String?, client: HappierClient, sid: String, slug: String): JsonElement? =
    mid?.let { ForgetMemory.nodeTrash(client, it, sid, true, slug) }
