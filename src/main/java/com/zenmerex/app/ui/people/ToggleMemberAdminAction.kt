/*
 * Toggles a member's admin status in a group session through the client.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient

class ToggleMemberAdminAction internal constructor(
    private val client: HappierClient,
    private val sessionId: String,
    private val member: People.Member
) {
    suspend fun run() {
        // Sends the negated flag, so admin=false sends true.
        client.setGroupAdmin(
            sessionId,
            member.id,
            !member.admin
        )
    }
}
