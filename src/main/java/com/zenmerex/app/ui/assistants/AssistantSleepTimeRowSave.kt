/*
 * Saves an assistant sleep time through the client and stores readable error text when the call
 * fails.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import java.time.LocalTime

internal suspend fun assistantSleepTimeRowSave(
    client: HappierClient,
    next: LocalTime,
    failed: MutableState<String?>,
    pending: MutableState<LocalTime?>,
) {
    runCatching { client.setAssistantSleepTime(next) }
        .onFailure { failed.value = ErrorText.of(it, "нет связи с сервером") }
    // Runs after both success and a caught failure, so the pending value is cleared either way.
    pending.value = null
}
