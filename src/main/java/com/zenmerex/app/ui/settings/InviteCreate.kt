package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

/** Создаёт приглашение через [client]: результат пишется в [made], ошибка — в [error];
 *  по завершении [busy] сбрасывается. */
internal suspend fun runInviteCreate(
    client: HappierClient,
    note: MutableState<String>,
    made: MutableState<Pair<String, Long>?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // made is written only on success. On failure it keeps its old value and error receives
        // the message instead.
        made.value = client.createInvite(note.value)
    } catch (e: Exception) {
        error.value = ErrorText.of(e, "не удалось")
    } finally {
        // busy is cleared here, so it resets after both success and failure.
        busy.value = false
    }
}
