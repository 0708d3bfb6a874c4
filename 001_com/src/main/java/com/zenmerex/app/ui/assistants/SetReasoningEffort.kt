package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.sync.HappierClient

/** Выставляет ассистенту усилие рассуждения. */
private suspend fun setReasoningEffort(
    client: HappierClient,
    id: String,
    effort: String?,
) {
    // A null effort is sent as an empty string, so the option is always sent.
    client.setConfigOption(id, "reasoning_effort", effort ?: "")
}
