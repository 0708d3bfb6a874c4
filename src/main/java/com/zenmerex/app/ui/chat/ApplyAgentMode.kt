package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

/** Отправляет новый режим агента для сессии. */
internal suspend fun applyAgentMode(client: HappierClient, id: String, mode: String) {
    // The mode string is forwarded unchanged, with no validation here.
    client.setAgentMode(id, mode)
}
