package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

/** Sets a team session's reasoning effort; null sends an empty value. Failures are ignored. */
internal suspend fun setReasoningEffort(
    client: HappierClient,
    info: SessionInfo,
    e: String?,
) {
    // Nothing is returned or rethrown, so callers cannot tell whether the effort was applied.
    runCatching {
        client.setConfigOption(info.id, "reasoning_effort", e ?: "")
    }
}
