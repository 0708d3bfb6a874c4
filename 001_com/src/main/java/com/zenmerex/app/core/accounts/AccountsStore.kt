package com.zenmerex.app.core.accounts

import com.zenmerex.app.core.model.ProviderUsage
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getBool
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Combines the live profile payload, the settings and the per-agent
 *  auto-switch policies into the connected-accounts [state]. */
class AccountsStore(
    relay: Api,
    profile: StateFlow<JsonElement?>,
    private val settings: StateFlow<JsonObject?>,
    scope: CoroutineScope,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    private val profile: StateFlow<JsonElement?> = profile
    // Wraps the relay so a profile refresh also recomputes state at once, rather than waiting for
    // the profile flow to emit.
    private val api = object : Api {
        override suspend fun usage(serviceId: String, profileId: String, hint: String?): ProviderUsage =
            relay.usage(serviceId, profileId, hint)
        override suspend fun refreshProfile() {
            relay.refreshProfile()
            this@AccountsStore.recompute()
        }
        override suspend fun group(serviceId: String?, groupId: String): JsonElement? =
            relay.group(serviceId, groupId)
    }
    // Seeded with every agent mapped to null (unknown), so state lists each agent before any group
    // read.
    private val autoSwitchPolicies = MutableStateFlow<Map<String, Boolean?>>(
        ConnectedAccounts.AGENTS.associate { it to null },
    )
    // Computed eagerly so state holds a value before the collector below first runs.
    private val _state = MutableStateFlow(compute(this.profile.value, settings.value))
    val state: StateFlow<ConnectedAccounts.State> = _state

    init {
        scope.launch {
            // The policies flow only triggers recomputation; compute reads its current value.
            combine(this@AccountsStore.profile, this@AccountsStore.settings, autoSwitchPolicies) { p, s, _ -> compute(p, s) }
                .collect { _state.value = it }
        }
        scope.launch {
            this@AccountsStore.profile.collect {
                if (it != null) refreshAutoSwitchPolicies()
            }
        }
    }

    private fun compute(p: JsonElement?, s: JsonObject?): ConnectedAccounts.State =
        (if (p == null) ConnectedAccounts.State(loading = false)
         else ConnectedAccounts.parse(p, s)).copy(autoSwitchPolicies = autoSwitchPolicies.value)

    private fun recompute() { _state.value = compute(profile.value, settings.value) }

    private val _usage = MutableStateFlow<Map<String, ProviderUsage>>(emptyMap())
    val usage: StateFlow<Map<String, ProviderUsage>> = _usage

    @Volatile private var usageAt = 0L

    /**
     * Refresh the usage snapshot of each current account one after another,
     * at most once per [maxAgeMs]. Accounts whose usage read fails keep
     * their previous snapshot.
     */
    suspend fun refreshUsage(maxAgeMs: Long = 60_000) {
        // The stamp is taken before the loop, so a call made during a running refresh returns
        // early. With 60_000 and a stamp at 1_000, a call at 30_000 does nothing.
        if (this.now() - this.usageAt < maxAgeMs) return
        this.usageAt = this.now()
        for (acct in this.state.value.accounts) {
            val result = kotlin.runCatching {
                this@AccountsStore.api.usage(acct.service.id, acct.profileId, acct.service.agentId)
            }.getOrNull() ?: continue
            // Merged one account at a time, so observers see partial progress.
            this@AccountsStore._usage.update { it + (acct.key to result) }
        }
    }

    suspend fun refresh() {
        api.refreshProfile()
        refreshAutoSwitchPolicies()
    }

    /** Re-read the auto-switch policy of every agent that has a
     *  subscription service. */
    private suspend fun refreshAutoSwitchPolicies() {
        for (agent in ConnectedAccounts.AGENTS) {
            // Agents without a subscription service keep their null policy.
            val service = AccountService.subscriptionOf(agent) ?: continue
            readAutoGroup(service)
        }
    }

    /** Read the auto-switch flag of the service's managed group; a missing
     *  group counts as off, and a failed read clears the remembered policy
     *  before the error is rethrown. */
    private suspend fun readAutoGroup(service: AccountService): JsonElement? =
        try {
            api.group(service.id, "zenmerex-auto").also {
                val on = it?.get("policy")?.get("autoSwitch").getBool()
                // A missing group or flag counts as off (false); null is kept for a failed read.
                rememberAutoPolicy(service, on ?: false)
            }
        } catch (e: Exception) {
            rememberAutoPolicy(service, null)
            throw e
        }

    private fun rememberAutoPolicy(service: AccountService, enabled: Boolean?) {
        autoSwitchPolicies.update { it + (service.agentId to enabled) }
        recompute()
    }

}
