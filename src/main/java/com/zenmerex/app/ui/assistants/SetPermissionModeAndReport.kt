package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

/**
 * Saves the session's permission mode. Any failure is shown in [note]
 * instead of being thrown.
 */
internal suspend fun HappierClient.setPermissionModeAndReport(
    session: SessionInfo,
    mode: String,
    note: MutableState<String?>,
) {
    // The note is not cleared here, so a message from an earlier failure stays shown after a later
    // successful save.
    try {
        setPermissionMode(session.id, mode)
    } catch (t: Throwable) {
        note.value = "Не сохранилось: " + ErrorText.of(t, "нет связи")
    }
}
