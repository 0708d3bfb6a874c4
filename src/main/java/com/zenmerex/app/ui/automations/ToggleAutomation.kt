package com.zenmerex.app.ui.automations

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.sync.HappierClient

/** Включает/выключает автоматизацию на сервере, затем обновляет локальное состояние переключателя. */
internal suspend fun toggleAutomation(
    client: HappierClient,
    automation: HappierClient.Automation,
    on: Boolean,
    enabled: MutableState<Boolean>,
) {
    // The server call comes first. If it throws, the switch keeps its old value.
    client.setAutomationEnabled(automation.id, on)
    enabled.value = on
}
