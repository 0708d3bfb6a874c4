/*
 * Removes one member from the group session through the client, passing the member's id; any
 * exception reaches the caller.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient

class RemoveGroupMemberAction internal constructor(
    private val client: HappierClient,
    private val sessionId: String,
    private val member: People.Member
) {
    suspend fun run() {
        client.removeGroupMember(
            sessionId,
            member.id
        )
    }
}
