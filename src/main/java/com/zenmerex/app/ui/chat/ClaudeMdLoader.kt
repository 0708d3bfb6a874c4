package com.zenmerex.app.ui.chat

import androidx.compose.runtime.ProduceStateScope

import com.zenmerex.app.core.model.RemotePath
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

/** Reads CLAUDE.md from the session's directory into [value]. `value == null`
 *  means still loading; a failed read or a session without machine or path gives `""`.
 *  Sets `""` early (and never touches [client]) for non-assistant chats. */
internal suspend fun ProduceStateScope<String?>.loadClaudeMd(
    assistantChat: Boolean,
    session: SessionInfo,
    client: HappierClient,
) {
    // Resets to loading first, because value can still hold the previous session's text when this
    // reruns.
    value = null
    if (!assistantChat) {
        value = ""
        return
    }
    val machineId = session.machineId
    val dir = session.path
    value =
        if (machineId == null || dir == null) {
            ""
        } else {
            // Any failed read, including a missing file, ends as "" rather than staying null.
            runCatching {
                client.fsRead(machineId, RemotePath.join(dir, "CLAUDE.md")).decodeToString()
            }.getOrNull().orEmpty()
        }
}
