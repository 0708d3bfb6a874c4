package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState

/** Сохраняет введённый текст, показывает ошибку сохранения и снимает занятость. */
internal suspend fun saveFactSave(
    text: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    onSave: suspend (String) -> String?,
) {
    // A null from onSave means success and clears the previous error.
    error.value = onSave(text.value)
    busy.value = false
}
