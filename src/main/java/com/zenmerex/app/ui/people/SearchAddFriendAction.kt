/*
 * Sends an add-friend request for the chosen person's id through the client.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient

internal suspend fun searchAddFriendAction(client: HappierClient, person: People.Person) {
    client.addFriend(person.id)
}
