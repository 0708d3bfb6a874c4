package com.zenmerex.app.core.accounts

import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.model.ProviderUsage
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.net.HttpException
import kotlin.comparisons.compareBy
import kotlinx.coroutines.flow.StateFlow

/**
 * Account operations built on the injected clock ([now]), the settings/gateway [Api] and the
 * current accounts and usage state.
 */
class AccountsStore(
    private val now: () -> Long,
    private val api: Api,
    private val state: StateFlow<ConnectedAccounts.State>,
    private val usage: StateFlow<Map<String, ProviderUsage>>,
) {
    /**
     * Whether switching agent [agentId] from [from] to [to] needs explicit consent first: the choices
     * differ and this agent+pair hasn't been consented to yet.
     */
    fun needsConsent(agentId: String, from: ConnectedAccounts.Choice, to: ConnectedAccounts.Choice): Boolean {
        // Keeping the same choice never needs consent, whatever has been recorded.
        return from != to && !state.value.consents.contains(ConnectedAccounts.pairKey(agentId, from, to))
    }

    /** Records consent for agent [agentId]'s [from]→[to] switch in the settings. */
    suspend fun consent(agentId: String,from: ConnectedAccounts.Choice,to: ConnectedAccounts.Choice) { api.updateSettings { ConnectedAccounts.withConsent(it, agentId, from, to) } }

    /** Switches a live chat to [agentId]'s chosen [to] account in place. */
    suspend fun switchChat(machineId: String, sessionId: String, agentId: String, to: ConnectedAccounts.Choice) {
        // A successful HTTP reply can still report failure in its body, which is checked below.
        val o = call {
            api.switchChat(
                machineId, sessionId, agentId,
                ConnectedAccounts.bindings(agentId, to),
            )
        }
        // A missing "ok" alone is not a failure. An explicit false or any errorCode is.
        if ((o["ok"].bool == false) || o["errorCode"].str != null) {
            throw IllegalStateException(AccountLogin.errorText(o["errorCode"].str ?: o["error"].str, "Не удалось переключить аккаунт"))
        }
    }

    // Selectable targets for the switch picker. Excludes the current choice, the auto-groups and
    // accounts known to be exhausted (usage ≥100%); accounts with unknown or outdated usage are kept.
    fun switchTargets(agentId: String, current: ConnectedAccounts.Choice): List<ConnectedAccounts.Choice> {
        // State, usage and time are read once so the filter and the sort judge every choice
        // against the same snapshot.
        val st = state.value
        val u = usage.value
        val t = now()

        // Used percentage of a profile's worst meter, or null when it's not a profile or its usage is unknown/outdated.
        fun used(c: ConnectedAccounts.Choice): Double? =
            (c as? ConnectedAccounts.Choice.Profile)?.let { p ->
                u[ConnectedAccounts.profileKey(p.service.id, p.profileId)]
                    ?.takeIf { !it.outdated(t) }
                    ?.let { it.worst(t)?.usedPct ?: 0.0 }
            }

        // Unknown usage counts as 0% for the filter but sorts last via MAX_VALUE. For example,
        // profiles at 80%, unknown and 30% order as 30%, 80%, unknown. Ties are ordered by
        // profileId.
        return st.choices(agentId).filter { it != current && it !is ConnectedAccounts.Choice.Group && (used(it) ?: 0.0) < 100.0 }
            .sortedWith(compareBy({ used(it) ?: Double.MAX_VALUE }, { (it as? ConnectedAccounts.Choice.Profile)?.profileId }))
    }

    /**
     * Runs an account-manager call. An HTTP failure becomes an [IllegalStateException] carrying the
     * server's error code or a generic status message.
     */
    private suspend fun <T> call(block: suspend () -> T): T = try {
        block()
    } catch (e: HttpException) {
        // A non-JSON body becomes null instead of replacing the HTTP error with a parse error.
        val j = runCatching { HJson.parseToJsonElement(e.body) }.getOrNull()
        // Statuses of 500 and above get the retry-later fallback text. The HttpException is kept
        // as the cause.
        throw IllegalStateException(
            AccountLogin.errorText(
                j["error"].str,
                if (e.code >= 500) "Сервер не ответил — попробуйте позже" else "Не получилось",
                j["providerStatus"].long?.toInt(),
            ),
            e,
        )
    }
} // class AccountsStore
