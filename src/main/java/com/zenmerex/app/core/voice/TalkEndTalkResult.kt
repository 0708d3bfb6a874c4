/*
 * Asks the computer to end the talk, returning its reply or failure as a Result.
 */
package com.zenmerex.app.core.voice

import com.zenmerex.app.core.model.jsonOf
import kotlinx.serialization.json.JsonElement

internal suspend fun Talk.endTalkResult(id: String): Result<JsonElement> =
    runCatching {
        client.machineRpc(machineId, "zenmerex.talk.end", jsonOf("talkId" to id), 10_000L)
    }
