package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.model.SessionInfo

/** Выставляет ассистенту усилие рассуждения. */
private suspend fun setReasoningEffort(
    client: HappierClient,
    id: String,
    effort: String?,
) {
    // A null effort is sent as an empty string, so the option is always sent.
    client.setConfigOption(id, "reasoning_effort", effort ?: "")
}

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
