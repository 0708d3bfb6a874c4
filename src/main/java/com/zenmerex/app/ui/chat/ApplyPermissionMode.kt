package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

/** Отправляет новый режим разрешений для сессии. */
internal suspend fun applyPermissionMode(client: HappierClient, id: String, mode: String) {
    // The mode string is forwarded unchanged, with no validation here.
    client.setPermissionMode(id, mode)
}
