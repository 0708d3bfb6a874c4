/*
 * Gets the saved chat's id from the client and passes it to the open-chat callback.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.sync.HappierClient

private class SavedChatOpenAction(
    private val onOpenChat: (String) -> Unit,
    private val client: HappierClient,
) {
    suspend operator fun invoke() {
        val chatId = client.savedChat()
        onOpenChat(chatId)
    }
}
