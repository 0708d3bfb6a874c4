package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState

/** Вызывает удаление, показывает его ошибку и снимает занятость. */
internal suspend fun saveFactDelete(
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    onDelete: suspend () -> String?,
) {
    // A null result means success and clears the previous error.
    error.value = onDelete()
    busy.value = false
}
