/*
 * Fetches a chat id for the given person and passes it to onOpenChat.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient

class OpenMemberChatAction internal constructor(
    private val client: HappierClient,
    private val friend: People.Person?,
    private val onOpenChat: ((String) -> Unit)?
) {
    suspend fun run() {
        // Both friend and onOpenChat must be non-null, or the !! operator throws
        // NullPointerException.
        val id = client.peopleChat(friend!!)
        onOpenChat!!(id)
    }
}
