package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableIntState

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.voice.MachineTts

// Повторная проверка голоса: при успехе обновляем статус (если он есть), при ошибке —
// текст ошибки; затем снимаем признак занятости и увеличиваем счётчик перезагрузки.
suspend fun recheckVoice(
    controller: ChatController,
    status: androidx.compose.runtime.MutableState<MachineTts.Status?>,
    error: androidx.compose.runtime.MutableState<String?>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    reload: MutableIntState,
) {
    // A null result keeps the previous status. Any thrown error becomes the error text instead.
    runCatching { controller.voiceCheck() }
        .onSuccess { if (it != null) status.value = it }
        .onFailure { error.value = ErrorText.of(it, "Не удалось проверить голос") }
    // This runs after both outcomes, so busy is always cleared and reload always advances by one.
    busy.value = false
    reload.intValue += 1
}
