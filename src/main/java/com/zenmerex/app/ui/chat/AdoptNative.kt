/*
 * Asks the client to adopt a native agent session on the session's machine, combining ids read
 * from the native JSON with the session's title and path.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.HappierClient.NativeSession

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

suspend fun adoptNative(c: HappierClient, s: SessionInfo, native: JsonElement) {
        // Throws IllegalStateException if the machine id or the remote session id is missing.
        val mid = s.machineId ?: error("нет компьютера")
        // Provider falls back to the session's agent id, then "claude".
        val provider = getStr(native["providerId"]) ?: s.agent?.id ?: "claude"
        val remoteId = getStr(native["remoteSessionId"]) ?: error("нет id")
        c.adoptNativeSession(
            mid,
            NativeSession(
                provider,
                remoteId,
                s.title,
                0L,
                null,
                s.path,
                JsonObject(emptyMap()),
            ),
        )
    }
