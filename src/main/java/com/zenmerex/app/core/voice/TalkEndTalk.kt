package com.zenmerex.app.core.voice

import com.zenmerex.app.core.model.jsonOf

/** Сообщаем компьютеру о конце разговора; сбой проглатываем. */
internal suspend fun Talk.endTalk(id: String) {
    // Same call as endTalkResult, but the outcome is dropped.
    runCatching {
        client.machineRpc(machineId, "zenmerex.talk.end", jsonOf("talkId" to id), 10_000L)
    }
}
