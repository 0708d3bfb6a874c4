/*
 * Fetches a friend's chat id, closes the card and passes the id to onOpenChat.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient

class OpenFriendChatAction internal constructor(
    private val client: HappierClient,
    private val friend: People.Person,
    private val onOpenChat: (String) -> Unit,
    private val cardFor: MutableState<String?>
) {
    suspend fun run() {
        val chat = client.peopleChat(friend)
        // Reached only if peopleChat returns, so a throw leaves the card open.
        cardFor.value = null
        onOpenChat(chat)
    }
}
