/*
 * Saves the current username through the callback, turning any thrown exception into error text
 * with a fallback message.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.net.ErrorText

internal suspend fun usernameSaveAction(
    onSave: suspend (String) -> Unit,
    value: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        onSave(value.value)
    } catch (e: Exception) {
        error.value = ErrorText.of(e, "Не сохранилось")
    } finally {
        // Clearing busy in finally means it drops after both success and failure.
        busy.value = false
    }
}
