package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

/** Включает или выключает субагентов для сессии. */
internal suspend fun applySubagents(client: HappierClient, id: String, on: Boolean) {
    // Sends the requested value directly; it does not toggle the current state.
    client.setSubagents(id, on)
}
