/*
 * Suspends while the client adds the given person as a friend by id.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient

internal suspend fun addFriendCall(client: HappierClient, p: People.Person) {
  client.addFriend(p.id)
}
