package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.memory.ForgetMemory
import com.zenmerex.app.core.sync.HappierClient

import kotlinx.serialization.json.JsonElement

/** Move the memory node to the trash, if there is one. */
suspend fun trashNode(mid: String?, client: HappierClient, sid: String, slug: String): JsonElement? =
    mid?.let { ForgetMemory.nodeTrash(client, it, sid, true, slug) }
