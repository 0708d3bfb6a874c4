/*
 * True when Assistants.list, given the sessions' values and the client's current account settings,
 * returns a non-empty list.
 */
package com.zenmerex.app.ui.shell

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

internal fun hasAssistants(client: HappierClient, sessions: Map<String, SessionInfo>): Boolean =
    Assistants.list(sessions.values, client.accountSettings.value).isNotEmpty()
