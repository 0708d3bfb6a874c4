/*
 * Saves an assistant's memory mode to the account settings, makes sure the assistant's machine has
 * "deep" memory switched on, and guards chat restarts. Transport wraps the three remote calls so
 * prepare and ensureEnabled can run against any implementation, and the HappierClient overloads
 * adapt the client and delegate to them. Machine checks raise IllegalStateException with a
 * user-facing message. restartBlocker finds why a restart is refused, and canRestart and restart
 * both rely on it.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.PendingDelivery
import com.zenmerex.app.core.model.SessionInfo

/**
 * Per-assistant memory preference and the queue/restart helpers around it.
 * Choosing Off only saves the preference; it never disables memory on the machine.
 */
object AssistantMemorySettings {
    /**
     * Thrown whenever the machine reports no assistant scope support.
     */
    const val OLD_NODE = "На этом компьютере старая версия ZenmeRex: она не " +
        "умеет ограничивать память ассистента его чатами. Обновите ZenmeRex " +
        "на компьютере (кнопка «Обновить» в настройках) и повторите."

    /** The calls this feature needs: saving the preference and the machine's memory state. */
    interface Transport {
        suspend fun saveMode(key: String, mode: Assistants.MemoryMode)
        suspend fun status(machineId: String): Assistants.MemoryState
        suspend fun enable(machineId: String): Assistants.MemoryState
    }

    /**
     * Builds a fresh adapter on each call. saveMode rewrites the account settings through
     * withMemoryMode under the given key.
     */
    private fun transport(client: HappierClient): Transport = object : Transport {
        override suspend fun saveMode(key: String, mode: Assistants.MemoryMode) {
            client.updateAccountSettings { Assistants.withMemoryMode(it, key, mode) }
        }

        override suspend fun status(machineId: String): Assistants.MemoryState =
            client.memoryStatus(machineId)

        override suspend fun enable(machineId: String): Assistants.MemoryState =
            client.enableMemory(machineId)
    }

    /**
     * Support is checked before saving, so an old machine leaves the stored preference unchanged.
     * For Off the method returns right after saving.
     */
    suspend fun prepare(t: Transport, machineId: String, key: String, mode: Assistants.MemoryMode) {
        val state = t.status(machineId)
        if (!state.assistantScopesSupported) throw IllegalStateException(OLD_NODE)
        t.saveMode(key, mode)
        if (mode == Assistants.MemoryMode.Off) return
        ensureEnabled(t, machineId)
    }

    suspend fun prepare(client: HappierClient, machineId: String, slug: String, mode: Assistants.MemoryMode) {
        // The key is derived from the machine id and the slug.
        prepare(transport(client), machineId, Assistants.avatarKey(machineId, slug), mode)
    }

    suspend fun ensureEnabled(t: Transport, machineId: String): Assistants.MemoryState {
        var state = t.status(machineId)
        if (!state.assistantScopesSupported) throw IllegalStateException(OLD_NODE)
        // enable runs unless memory is both enabled and in "deep" mode. Enabled with any other
        // mode still triggers it.
        if (!(state.enabled && state.mode == "deep")) state = t.enable(machineId)
        // Both checks are repeated on the state returned by enable, so the call succeeds only if
        // enable really produced deep memory.
        if (!state.assistantScopesSupported) throw IllegalStateException(OLD_NODE)
        if (!(state.enabled && state.mode == "deep")) {
            throw IllegalStateException("Компьютер не включил память по переписке")
        }
        return state
    }

    suspend fun ensureEnabled(client: HappierClient, machineId: String): Assistants.MemoryState =
        ensureEnabled(transport(client), machineId)

    /**
     * Returns null for Off or on success, otherwise a reason string. It saves before any machine
     * check and throws only when the machine id or the avatar key is missing.
     */
    suspend fun setMode(client: HappierClient, a: Assistants.Assistant, mode: Assistants.MemoryMode): String? {
        val machineId = a.session.machineId ?: error("Неизвестен компьютер ассистента")
        val key = Assistants.avatarKey(a.session) ?: error("Неизвестна папка ассистента")
        val t = transport(client)
        t.saveMode(key, mode)
        if (mode == Assistants.MemoryMode.Off) return null
        // The preference stays saved even when the computer is offline.
        val online = client.machines.value[machineId]?.active == true
        if (!online) return "компьютер не в сети"
        // Any ensureEnabled failure, OLD_NODE included, becomes the returned message instead of an
        // exception.
        return runCatching { ensureEnabled(t, machineId); null }
            .getOrElse { it.message ?: "Не удалось подготовить память" }
    }

    fun canRestart(session: SessionInfo): Boolean = restartBlocker(session) == null

    /**
     * The first match wins: a working session is reported before a pending permission request,
     * which is reported before queued messages.
     */
    fun restartBlocker(session: SessionInfo): String? = when {
        session.isWorking -> "ассистент сейчас отвечает — дождитесь конца ответа"
        session.awaitsAnswer -> "ассистент ждёт вашего разрешения в чате"
        waiting(session) > 0 -> waiting(session).let {
            "в очереди " + (if (it == 1) "есть сообщение" else "есть сообщения ($it)") +
                " — оно ещё не дошло до ассистента"
        }
        else -> null
    }

    /**
     * Blocked items are not counted. For example, 3 pending with 1 blocked gives 2, and a negative
     * difference is clamped to 0.
     */
    fun waiting(session: SessionInfo): Int =
        (session.pendingCount - session.pendingBlockedCount).coerceAtLeast(0)

    /** Removes every queued message, then rethrows the first failure, if any. */
    suspend fun clearQueue(client: HappierClient, sessionId: String) {
        // Refreshes first so the loop sees the current queue.
        client.refreshPending(sessionId)
        var failure: Throwable? = null
        for (item in client.pending(sessionId).value) {
            runCatching<Unit> {
                // Items that may already have reached the agent are dismissed rather than deleted.
                if (PendingDelivery.mayHaveReachedAgent(item)) {
                    client.dismissPendingDelivery(sessionId, item.localId)
                } else {
                    client.deletePending(sessionId, item.localId)
                }
            }.onFailure { failure = failure ?: it }
        }
        // Runs even after failures, so the session counts update before the rethrow.
        client.refreshSession(sessionId)
        failure?.let { throw it }
    }

    suspend fun restart(client: HappierClient, sessionId: String) {
        // The check uses a freshly fetched session rather than a cached one. A failed check throws
        // IllegalStateException.
        val session = client.refreshSession(sessionId) ?: error("Чат не найден")
        check(canRestart(session)) {
            "Ассистент ещё работает или ждёт сообщения — перезапустите после завершения"
        }
        client.restartSession(sessionId)
    }
}
