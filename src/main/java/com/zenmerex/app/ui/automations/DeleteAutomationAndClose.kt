package com.zenmerex.app.ui.automations

import com.zenmerex.app.core.sync.HappierClient

/** Удаляет автоматизацию на сервере и закрывает лист. */
internal suspend fun deleteAutomationAndClose(
    client: HappierClient,
    automation: HappierClient.Automation,
    onClose: () -> Unit,
) {
    // Closing waits for deletion; if deletion throws, the sheet stays open.
    client.deleteAutomation(automation.id)
    onClose()
}
