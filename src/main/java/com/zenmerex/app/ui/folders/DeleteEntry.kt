/*
 * Deletes one file-system entry through HappierClient and reports the result through the given
 * state holders.
 */
package com.zenmerex.app.ui.folders

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

/** Удаляет запись.
 *  Перезагружает список при успехе; показывает сообщение об ошибке. */
suspend fun deleteEntry(
    client: HappierClient,
    mid: String,
    entry: HappierClient.FsEntry,
    reload: MutableIntState,
    error: MutableState<String>,
) {
    // On success, reload is incremented. Any thrown failure is caught and its ErrorText message is
    // stored in error.
    runCatching { client.fsDelete(mid, entry.path, entry.isDir) }
        .onSuccess { reload.intValue++ }
        .onFailure { error.value = "Не удалось удалить: ${ErrorText.of(it)}" }
}
