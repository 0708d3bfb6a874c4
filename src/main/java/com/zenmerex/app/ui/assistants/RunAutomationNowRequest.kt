package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.sync.HappierClient

/** Trigger an automation to run now, then tell the user the chat appears shortly. */
private suspend fun runAutomationNowRequest(client: HappierClient, a: HappierClient.Automation, notice: MutableState<String?>) {
    client.runAutomationNow(a.id)
    // The notice is set only after runAutomationNow returns; if it throws, none appears.
    notice.value = "Запущено — чат появится через несколько секунд"
}
