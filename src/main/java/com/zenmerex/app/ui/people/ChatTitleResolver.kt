/*
 * Resolves a chat peer's display name from a nickname map first, then from the member list in the
 * session metadata.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.State
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People

private class ChatTitleResolver(
    private val session: SessionInfo,
    private val names: State<Map<String, String>>,
) : (String) -> String? {
    override fun invoke(peerKey: String): String? {
        val nickname = names.value[peerKey].orEmpty()
        // A missing, empty or whitespace-only nickname counts as absent and falls through.
        if (nickname.isNotBlank()) return nickname

        // Fall back to the member name stored in the session metadata.
        val member = People.members(session.metadata)
            .firstOrNull { it.id == peerKey }
        // If no member id matches, the result is null.
        return member?.name
    }
}
