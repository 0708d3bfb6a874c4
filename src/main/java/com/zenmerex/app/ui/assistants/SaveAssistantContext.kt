/*
 * Stores an empty assistant context entry under the key, then sets justSaved or a failure message,
 * and clears saving once either outcome is handled.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.assistants.AssistantContext
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

private suspend fun saveAssistantContext(
    client: HappierClient,
    key: String?,
    justSaved: androidx.compose.runtime.MutableState<Boolean>,
    failed: androidx.compose.runtime.MutableState<String?>,
    saving: androidx.compose.runtime.MutableState<Boolean>,
) {
    // A null key throws inside runCatching, so it is reported through failed rather than thrown.
    runCatching { client.setAssistantContext(key!!, AssistantContext.Entry()) }
        .onSuccess { justSaved.value = true }
        .onFailure { failed.value = ErrorText.of(it, "нет связи с сервером") }
    saving.value = false
}
