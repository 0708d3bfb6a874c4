package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

/** Обновление контекста через RPC `zenmerex.context.refresh`; любая ошибка становится [ContextRefresh.Answer.Failed]. */
suspend fun HappierClient.refreshAssistantContext(
    machineId: String,
    sessionId: String,
): ContextRefresh.Answer =
    try {
        val params = jsonOf("sessionId" to sessionId)
        ContextRefresh.answerOf(
            machineRpc(machineId, "zenmerex.context.refresh", params, timeoutMs = 30_000)
        )
    } catch (t: Throwable) {
        ContextRefresh.Answer.Failed(ErrorText.of(t, "машина не ответила"))
    }

/** Сброс контекста ассистента в сессии через RPC `zenmerex.context.reset`. */
suspend fun HappierClient.resetAssistantContext(
    machineId: String,
    sessionId: String,
): ContextRefresh.Answer =
    try {
        val params = jsonOf("sessionId" to sessionId)
        ContextRefresh.resetAnswerOf(
            machineRpc(machineId, "zenmerex.context.reset", params, timeoutMs = 30_000)
        )
    } catch (t: Throwable) {
        // Reset errors go through resetErrorOf rather than the Failed mapping used for refresh.
        ContextRefresh.resetErrorOf(t)
    }

/**
 * Переключение движка ассистента через RPC `zenmerex.context.switch`.
 * Возвращает ответ и текст о том, что выбранный аккаунт не применился (или null).
 */
suspend fun HappierClient.switchAssistantEngine(
    machineId: String,
    sessionId: String,
    choice: AssistantEngine.Choice,
): Pair<ContextRefresh.Answer, String?> =
    try {
        val params = jsonOf(
            "sessionId" to sessionId,
            "target" to AssistantEngine.target(choice),
        )
        // All three context RPCs wait up to 30 000 ms.
        val json = machineRpc(machineId, "zenmerex.context.switch", params, timeoutMs = 30_000)
        // The second element comes from the same response, plus whether the choice named an
        // account.
        ContextRefresh.switchAnswerOf(json) to
            ContextRefresh.accountNotTaken(json, choice.account != null)
    } catch (t: Throwable) {
        // Any Throwable ends here, so the caller never sees an exception and the account note is
        // always null.
        ContextRefresh.switchErrorOf(t) to null
    }
