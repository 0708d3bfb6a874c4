/*
 * Runs the voice model call, then passes a successful status to onStatus or writes an error text
 * with a fallback message.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.voice.MachineTts

internal suspend fun voiceModelChange(
    onStatus: (MachineTts.Status) -> Unit,
    call: suspend () -> MachineTts.Status,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    runCatching { call() }.onSuccess(onStatus)
        .onFailure {
            error.value =
                ErrorText.of(it, "Не удалось изменить модель голоса")
        }
    // Reached after either outcome, so busy also clears on failure.
    busy.value = false
}
