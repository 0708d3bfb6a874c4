package com.zenmerex.app.ui.chat

import androidx.compose.runtime.ProduceStateScope
import com.zenmerex.app.core.model.RemotePath
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

/**
 * Reads the session project's root `CLAUDE.md` into [scope]. Publishes null while
 * loading and "" when this is not an assistant chat, the session has no machine or
 * path, or the file can't be read.
 */
suspend fun readClaudeMd(
    scope: ProduceStateScope<String?>,
    assistantChat: Boolean,
    session: SessionInfo,
    client: HappierClient,
) {
    // Reset first so a reused scope shows loading, not the previous file.
    scope.value = null
    if (!assistantChat) {
        scope.value = ""
        return
    }
    val machine = session.machineId
    val dir = session.path
    if (machine == null || dir == null) {
        scope.value = ""
        return
    }
    // Any read or decode failure, including a missing file, publishes "" instead.
    scope.value = runCatching {
        client.fsRead(machine, RemotePath.join(dir, "CLAUDE.md")).decodeToString()
    }.getOrDefault("")
}
