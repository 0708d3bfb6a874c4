/*
 * Sets the avatar pack for the key through the client; success dismisses the sheet, and any thrown
 * error becomes the shown message.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

/** Persists the picked avatar and reports the result back to the sheet. */
internal suspend fun saveAvatarSelection(
    client: HappierClient,
    key: String,
    pack: String,
    onDismiss: () -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching { client.setAssistantAvatar(key, pack) }
            .onSuccess { onDismiss() }
            .onFailure {
                error.value = "Не сохранилось: ${ErrorText.of(it)}"
                // Busy is cleared only on failure; the success path leaves it set and dismisses
                // instead.
                busy.value = false
            }
}
