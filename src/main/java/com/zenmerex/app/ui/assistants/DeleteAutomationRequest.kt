package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.sync.HappierClient

/** Delete an automation on the server. */
private suspend fun deleteAutomationRequest(client: HappierClient, a: HappierClient.Automation) {
    // Any exception from the client propagates to the caller uncaught.
    client.deleteAutomation(a.id)
}
