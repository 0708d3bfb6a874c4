package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient

/**
 * Sends only person.id; client failures propagate to the caller.
 */
internal suspend fun removeFriendAction(client: HappierClient, person: People.Person) {
    client.removeFriend(person.id)
}
