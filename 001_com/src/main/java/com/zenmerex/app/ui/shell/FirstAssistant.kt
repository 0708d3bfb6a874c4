package com.zenmerex.app.ui.shell

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.PresenceLook
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.flow.first

/**
 * Pick the assistant to show: the one whose session is [wanted], else the one
 * [PresenceLook] picks for [main], else the first one.
 * @param client The Happier client.
 * @param main The session id handed to [PresenceLook].
 * @param wanted A session id to prefer when set.
 * @return An assistant; throws when there are none.
 */
suspend fun firstAssistant(
    client: HappierClient, main: String?, wanted: String?,
): Assistants.Assistant {
    // Wait for the first session map that sessionMatch accepts.
    val sessions = client.sessions.first { sessionMatch(client) }
    // Account settings are read once, at the moment a session map is accepted, so later settings
    // changes do not affect this pick.
    val all = Assistants.list(sessions.values, client.accountSettings.value)
    // A match on wanted wins over PresenceLook. An empty list makes all.first() throw
    // NoSuchElementException.
    return all.firstOrNull { it.session.id == wanted }
        ?: PresenceLook.who(all, main)
        ?: all.first()
}
