/*
 * Flips a member's group admin status through the client.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient

class ToggleGroupAdminAction internal constructor(
    private val client: HappierClient,
    private val sessionId: String,
    private val member: People.Member
) {
    suspend fun run() {
        // Uses the admin value held since construction, so admin=true sends false.
        client.setGroupAdmin(
            sessionId,
            member.id,
            !member.admin
        )
    }
}
