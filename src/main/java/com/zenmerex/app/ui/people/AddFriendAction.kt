/*
 * Asks the client to add a person as a friend by their id.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient

private class AddFriendAction(
    private val client: HappierClient,
    private val p: People.Person,
) {
    suspend operator fun invoke() {
        client.addFriend(p.id)
    }
}

/**
 * This function is a plain alternative to the private class and makes the same single client call.
 */
internal suspend fun addFriendAction(client: HappierClient, person: People.Person) {
    client.addFriend(person.id)
}
