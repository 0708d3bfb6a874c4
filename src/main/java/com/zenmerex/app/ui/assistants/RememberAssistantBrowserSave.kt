/*
 * Saves one keyed browser flag for the assistant through the client and stores readable error text
 * when the call fails.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

internal suspend fun rememberAssistantBrowserSave(
    client: HappierClient,
    key: String,
    next: Boolean,
    failed: MutableState<String?>,
    pending: MutableState<Boolean?>,
) {
    runCatching { client.setAssistantBrowser(key, next) }
        .onFailure { failed.value = ErrorText.of(it, "нет связи с сервером") }
    // Runs after both success and a caught failure, clearing the pending flag either way.
    pending.value = null
}
