package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.assistants.AssistantMemoryEngine
import com.zenmerex.app.core.sync.HappierClient

/**
 * Passes the action check for the given memory key straight to the client, with no error handling
 * here.
 */
suspend fun setAssistantMemoryActionCheck(
    client: HappierClient,
    key: String,
    check: AssistantMemoryEngine.ActionCheck,
) {
    client.setAssistantMemoryActionCheck(key, check)
}
