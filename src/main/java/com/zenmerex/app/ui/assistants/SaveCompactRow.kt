/*
 * Runs the supplied save callback on the next draft, then closes the row and sets the said message
 * on success, or records an error text on failure.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.assistants.AssistantContext
import com.zenmerex.app.core.net.ErrorText

private suspend fun saveCompactRow(
    onSave: suspend (AssistantContext.Draft) -> Unit,
    next: AssistantContext.Draft,
    open: androidx.compose.runtime.MutableState<Boolean>,
    said: androidx.compose.runtime.MutableState<String>,
    failed: androidx.compose.runtime.MutableState<String?>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
) {
    runCatching { onSave(next) }
        .onSuccess {
            open.value = false
            said.value = "Сохранено"
        }
        .onFailure { failed.value = ErrorText.of(it, "Не сохранилось") }
    // busy is reset whichever way the save ended.
    busy.value = false
}
