package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.sync.HappierClient

/** Find the person among friends, get their chat and jump there. */
internal suspend fun openPersonChat(
    client: HappierClient,
    personId: String,
    onDismiss: () -> Unit,
    onOpenChat: (String) -> Unit,
) {
    // Null when no friend matches or either call fails.
    val chat = runCatching {
        client.friends().firstOrNull { it.id == personId }?.let { client.peopleChat(it) }
    }.getOrNull()
    // On null neither callback runs.
    if (chat != null) {
        onDismiss()
        onOpenChat(chat)
    }
}
