package com.zenmerex.app.core.accounts

import com.zenmerex.app.core.accounts.ConnectedAccounts.Choice
import com.zenmerex.app.core.model.ProviderUsage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonElement

class AccountsStore(
    private val api: Api,
    private val profile: StateFlow<JsonElement>,
    private val state: StateFlow<ConnectedAccounts.State>,
) {

    private val _usage = MutableStateFlow<Map<String, ProviderUsage>>(emptyMap())

    /**
     * Removes a connected account: drops the secret and reverts anything that pointed at it. Refreshes
     * on success only.
     */
    suspend fun delete(a: ConnectedAccount) {
        // With no revision on hand, refresh once and look the account up again. If the server
        // still reports none, throw before anything is deleted.
        val revision = a.revision
            ?: refresh().let { state.value.find(a.service.id, a.profileId)?.revision }
            ?: throw IllegalStateException("Сервер не сообщил версию аккаунта — обновите ZenmeRex на сервере")
        // A failed delete throws here, leaving settings, cached usage and state untouched.
        call { api.deleteCredential(a.service.id, a.profileId, revision, true) }
        api.updateSettings { st -> deleteSettingsUpdate(a, st) }
        // Drop the cached usage of the removed account.
        _usage.update { it - a.key }
        refresh()
    }

    /**
     * The accounts an agent can switch between, in order. Only subscription agents rotate.
     */
    fun rotation(agentId: String): List<ConnectedAccount> {
        // One snapshot, so the filter and the default read the same state.
        val state = state.value
        val service = AccountService.subscriptionOf(agentId) ?: return emptyList()
        val runnable = state.runnable(agentId).filter { it.service == service }
        // sortedBy is stable and false sorts before true, so only the default moves to the front.
        // With no default the order is unchanged.
        val preferred = defaultOfService(state, service)
        // The service's default profile comes first.
        return runnable.sortedBy { it.profileId != preferred }
    }

    /** Turns account switching on or off for an agent. */
    suspend fun setAutoSwitch(agentId: String, on: Boolean) {
        // Agents without a subscription service have nothing to switch, so return without writing.
        val service = AccountService.subscriptionOf(agentId) ?: return
        // Checked before any write, so a refusal leaves settings as they are.
        if (on && rotation(agentId).size < 2) {
            throw IllegalArgumentException("Нужно два аккаунта подписки, добавленных здесь")
        }
        try {
            if (on) {
                // Sync the auto group before turning switching on.
                syncAutoGroup(agentId, true)
                api.updateSettings { st -> setAutoSwitchUpdate1(agentId, service, st) }
            } else {
                stopGroupSwitching(service)
                // Switch back to the service's default profile, or to the native account when that
                // one is not valid.
                val prev = defaultOfService(state.value, service)?.let {
                    val choice = Choice.Profile(service, it)
                    if (state.value.valid(choice)) choice else null
                } ?: Choice.Native
                api.updateSettings { st -> setAutoSwitchUpdate4(agentId, prev, st) }
            }
        } catch (e: Exception) {
            // Undo switching when turning it on failed part-way. Each step is best-effort so the
            // original error survives.
            if (on) runCatching { stopGroupSwitching(service) }.onFailure { e.addSuppressed(it) }
            // Re-read before rethrowing, best-effort so it cannot replace the real error.
            runCatching { refresh() }.onFailure { e.addSuppressed(it) }
            // The refresh already ran above, so skipping the one after the try loses nothing.
            throw e
        }
        // Re-read after the write.
        refresh()
    }
}
