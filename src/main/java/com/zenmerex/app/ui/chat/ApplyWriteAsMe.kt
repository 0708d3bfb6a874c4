package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

/** Включает или выключает write-as-me для сессии. */
internal suspend fun applyWriteAsMe(client: HappierClient, id: String, on: Boolean) {
    // Sends the requested value directly; it does not toggle the current state.
    client.setWriteAsMe(id, on)
}
