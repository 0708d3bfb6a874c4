package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.sync.HappierClient

/** Enable/disable an automation on the server. */
private suspend fun setAutomationEnabledRequest(client: HappierClient, a: HappierClient.Automation, on: Boolean) {
    // on is passed through unchanged: true enables, false disables.
    client.setAutomationEnabled(a.id, on)
}
