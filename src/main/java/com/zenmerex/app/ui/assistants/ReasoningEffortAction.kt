package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.sync.HappierClient

/** reasoning/effort — written as the `reasoning_effort` config option; null is sent as empty. */
internal fun reasoningEffortAction(e: String?): suspend (HappierClient, String) -> Unit =
    { c, id -> c.setConfigOption(id, "reasoning_effort", e ?: "") }
