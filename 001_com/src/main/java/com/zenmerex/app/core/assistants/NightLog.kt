/*
 * Extends HappierClient to ask a machine, over the "zenmerex.memory.sleep" RPC with a 30-second
 * timeout, to put an assistant session to sleep. The reply is turned into a NightLog.SleepNow by
 * sleepNowOf, and any exception becomes SleepNow.Failed.
 */
package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.MachineRetry

/**
 * «Усни» из телефона: просит компьютер уложить ассистента через RPC
 * zenmerex.memory.sleep. Любая ошибка превращается в [NightLog.SleepNow.Failed].
 */
suspend fun HappierClient.sleepAssistantNow(machineId: String, sessionId: String): NightLog.SleepNow =
    runCatching {
        NightLog.sleepNowOf(
            machineRpc(machineId, "zenmerex.memory.sleep", jsonOf("sessionId" to sessionId), 30_000L)
        )
    }.getOrElse {
        // When MachineRetry.lacks accepts the error, a fixed message is used; otherwise
        // ErrorText.of builds one from the error, with the given fallback.
        if (MachineRetry.lacks(it)) {
            NightLog.SleepNow.Failed("на компьютере старая версия ZenmeRex: усыпить по кнопке можно после её обновления")
        } else {
            NightLog.SleepNow.Failed(ErrorText.of(it, "компьютер не ответил"))
        }
    }
