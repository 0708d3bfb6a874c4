package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.PermissionOption

/**
 * Ask the machine to apply this permission mode for the session, by the
 * option's id.
 */
internal suspend fun applyPermissionOption(
    client: HappierClient,
    session: SessionInfo,
    option: PermissionOption,
) {
    // Only the option's id goes to the machine; the option's other fields play no part.
    client.setPermissionMode(session.id, option.id)
}
