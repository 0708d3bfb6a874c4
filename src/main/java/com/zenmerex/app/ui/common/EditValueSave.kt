package com.zenmerex.app.ui.common

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.net.ErrorText

/**
 * Сохраняет обрезанное значение черновика: при успехе закрывает редактор и
 * показывает подтверждение, при неудаче — текст ошибки; в конце снимает
 * занятость.
 */
internal suspend fun saveEditValue(
    busy: MutableState<Boolean>,
    open: MutableState<Boolean>,
    draft: MutableState<String>,
    saved: MutableState<String>,
    failed: MutableState<String>,
    onSave: suspend (String) -> Unit,
) {
    runCatching { onSave(draft.value.trim()) }
        .onSuccess {
            // The editor closes only on success, so the draft stays for a retry after a failure.
            open.value = false
            saved.value = "Сохранено"
        }
        .onFailure { failed.value = ErrorText.of(it, "Не сохранилось") }
    // Runs after either outcome.
    busy.value = false
}
