package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.sync.HappierClient

/** model — falls back to "default" when none is chosen. */
private fun modelAction(m: String?): suspend (HappierClient, String) -> Unit =
    { c, id -> c.setModel(id, m ?: "default") }
