/*
 * Wraps ForgetMemory.nodeTrash with its fourth argument fixed to true and returns the JSON
 * unchanged.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.memory.ForgetMemory
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.serialization.json.JsonElement

suspend fun nodeTrashAction(
    client: HappierClient,
    m: String,
    sid: String,
    slug: String
): JsonElement = ForgetMemory.nodeTrash(client, m, sid, true, slug)
