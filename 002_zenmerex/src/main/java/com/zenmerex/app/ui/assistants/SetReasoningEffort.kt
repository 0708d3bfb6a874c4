/*
 * Sets the session's reasoning_effort config option, sending an empty string for a null effort and
 * swallowing any failure.
 */
package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

private suspend fun setReasoningEffort(client: HappierClient, info: SessionInfo, effort: String?) {
    try {
        client.setConfigOption(info.id, "reasoning_effort", effort ?: "")
    } catch (_: Throwable) {
        /* ignored */
    }
}
