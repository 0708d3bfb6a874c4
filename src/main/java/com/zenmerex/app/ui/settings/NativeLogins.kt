package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.accounts.AccountChoices
import com.zenmerex.app.core.sync.AgentTools
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Detects (lazily, once per machine|agent, 5-min memo) whether the daemon host has the
 * agent's own native login. When the machine is unknown or inactive, the last memoized
 * result is returned regardless of its age.
 */
internal object NativeLogins {

    private const val NATIVE_TTL_MS = 5 * 60 * 1000L

    suspend fun of(client: HappierClient, machineId: String, agentId: String): AccountChoices.NativeLogin? {
        val k = "$machineId|$agentId"
        known.value[k]?.let { (at, memo) ->
            if (System.currentTimeMillis() - at < NATIVE_TTL_MS) return memo
        }
        // Unknown or inactive machines are never probed; the memo is returned at any age, or null
        // if there is none, and nothing new is stored.
        val info = client.machines.value[machineId] ?: return known.value[k]?.second
        if (!info.active) return known.value[k]?.second
        val found = runCatching {
            AgentTools.detect(client, machineId, agentIds = listOf(agentId))[agentId]
        }.getOrNull()
        val nat = found?.let { AccountChoices.NativeLogin(it.account, it.loggedIn) }
        // A failed or empty detection is stored as null too, so it is not retried until 300,000 ms
        // (five minutes) pass.
        known.value = known.value + (k to (System.currentTimeMillis() to nat))
        return nat
    }

    private val known = MutableStateFlow<Map<String, Pair<Long, AccountChoices.NativeLogin?>>>(emptyMap())
}
