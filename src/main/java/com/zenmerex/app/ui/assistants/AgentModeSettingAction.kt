package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.sync.HappierClient

/** agentMode for the given session id. */
private fun agentModeSettingAction(m: String): suspend (HappierClient, String) -> Unit =
    { c, id -> c.setAgentMode(id, m) }
