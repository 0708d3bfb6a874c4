package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// Принимает обнаруженную нативную сессию; providerId берётся из native, иначе из агента сессии, иначе "claude".
internal fun adoptNativeSessionAction(s: SessionInfo, native: JsonElement): suspend (HappierClient, String) -> Unit =
    { c, _ ->
        val machineId = s.machineId ?: error("нет компьютера")
        val providerId = native["providerId"].getStr() ?: s.agent?.id ?: "claude"
        val remoteId = native["remoteSessionId"].getStr() ?: error("нет id")
        c.adoptNativeSession(machineId, HappierClient.NativeSession(
            providerId, remoteId, s.title, 0L, null, s.path, JsonObject(emptyMap()),
        ))
    }
