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
import kotlinx.serialization.json.JsonNull
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.str
import kotlinx.serialization.json.JsonPrimitive
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import kotlinx.coroutines.delay
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import com.zenmerex.app.core.accounts.ConnectedAccounts.Choice
import com.zenmerex.app.core.model.jsonOf
import java.util.concurrent.CancellationException
import com.zenmerex.app.core.model.getArr
import kotlin.jvm.internal.Ref
import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.net.HttpException
import kotlin.comparisons.compareBy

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
    private val api: Api = AccountsStoreRecomputingApi(relay, this)
    // Seeded with every agent mapped to null (unknown), so state lists each agent before any group
    // read.
    private val autoSwitchPolicies = MutableStateFlow<Map<String, Boolean?>>(
        ConnectedAccounts.AGENTS.associate { it to null },
    )
    // Computed eagerly so state holds a value before the collector below first runs.
    internal val _state = MutableStateFlow(compute(this.profile.value, settings.value))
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

    internal fun compute(p: JsonElement?, s: JsonObject?): ConnectedAccounts.State =
        (if (p == null) ConnectedAccounts.State(loaded = false)
         else ConnectedAccounts.parse(p, s)).copy(autoSwitchPolicies = autoSwitchPolicies.value)

    internal fun recompute() { _state.value = compute(profile.value, settings.value) }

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
    internal suspend fun refreshAutoSwitchPolicies() {
        for (agent in ConnectedAccounts.AGENTS) {
            // Agents without a subscription service keep their null policy.
            val service = AccountService.subscriptionOf(agent) ?: continue
            try {
                readAutoGroup(service)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The failed read already cleared this agent's policy; the other agents are still read.
            }
        }
    }

    /** Read the auto-switch flag of the service's managed group; a missing
     *  group counts as off, and a failed read clears the remembered policy
     *  before the error is rethrown. */
    private suspend fun readAutoGroup(service: AccountService): JsonElement? =
        try {
            api.group(service.id, "zenmerex-auto").takeIf { it !is JsonNull }.also {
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

    /** Send a local credential record to the VPS, then adopt the account locally. */
    private suspend fun store(
        service: AccountService, record: (String) -> JsonObject,
        displayName: String?, watchOnly: Boolean,
        reconnect: ConnectedAccount?,
    ): ConnectedAccount {
        // Profile ids only need to be unique within one service.
        val used = state.value.accounts.filter { it.service == service }.map { it.profileId }
        val chosenProfile = reconnect?.profileId ?: ConnectedAccounts.newProfileId(service, used, email = null)
        // Built with the provisional id only to read the provider e-mail before the final id is
        // chosen.
        val firstRecord = record(chosenProfile)
        val providerEmail = firstRecord["oauth"]["providerEmail"].str
        // A fresh login with a known provider e-mail gets an e-mail based profile id.
        val profileId = if (reconnect == null && providerEmail != null) {
            ConnectedAccounts.newProfileId(service, used, email = providerEmail)
        } else {
            chosenProfile
        }
        // The record embeds its profile id, so it is rebuilt only when the e-mail based id
        // replaced the provisional one; otherwise the first build is reused.
        val credential = if (profileId == chosenProfile) firstRecord else record(profileId)
        val body = AccountLogin.credentialBody(
            credential, api.machineKey, reconnect?.revision, isReconnect = reconnect != null,
        )
        // Upload happens before local adoption, so a failed upload registers nothing.
        call { api.putCredential(service.id, profileId, body) }
        // Adopt locally (registers the profile + seeds the name + connected status).
        return adopted(service, profileId, displayName, watchOnly, reconnect)
    }

    /** Register an account whose credential is already on the VPS; nothing is uploaded. */
    suspend fun adoptSignedIn(
        service: AccountService,
        profileId: String,
        label: String?,
        watchOnly: Boolean,
        reconnect: ConnectedAccount? = null,
    ): ConnectedAccount = adopted(service, profileId, label, watchOnly, reconnect)

    fun newProfileId(service: AccountService): String {
        val used = state.value.accounts.filter { it.service == service }
            .mapTo(mutableSetOf()) { it.profileId }
        var id: String
        // Draws again until the id is unused among this service's accounts.
        do {
            id = ConnectedAccounts.newComputerProfileId()
        } while (id in used)
        return id
    }

    private suspend fun adopted(
        service: AccountService,
        profileId: String,
        displayName: String?,
        watchOnly: Boolean,
        reconnect: ConnectedAccount?,
    ): ConnectedAccount {
        // A new account gets its settings entry (service, name, watch-only flag) seeded.
        if (reconnect == null) {
            api.updateSettings { s ->
                val names = s["profileNames"] as? JsonObject
                // Other keys already stored for this profile are kept; a null name removes any
                // earlier name.
                val existing = (names?.get(profileId) as? JsonObject)?.toMutableMap() ?: mutableMapOf()
                existing["service"] = JsonPrimitive(service.id)
                if (displayName != null) {
                    existing["name"] = JsonPrimitive(displayName)
                } else {
                    existing.remove("name")
                }
                if (watchOnly) existing["watchOnly"] = JsonPrimitive(true)
                // The whole settings object is rewritten, copying every other key and every other
                // profile's entry.
                JsonObject(s.toMutableMap().apply {
                    put("profileNames", JsonObject(names.orEmpty().toMutableMap().apply { put(profileId, JsonObject(existing)) }))
                })
            }
        }
        // Refresh before the lookup so the state includes the new profile; if it still lacks it, a
        // locally built connected account is returned.
        refresh()
        val created = state.value.find(service.id, profileId)
            ?: ConnectedAccount(
                service = service,
                profileId = profileId,
                label = displayName,
                email = null,
                kind = null,
                status = "connected",
                revision = null,
                watchOnly = watchOnly,
            )
        // Only a fresh, non-watch-only login joins the agent's auto-switch group.
        if (reconnect == null && !watchOnly && state.value.autoSwitch(service.agentId)) {
            syncAutoGroupAfterAccountChange(service.agentId)
        }
        usageAt = 0L
        return created
    }

    // --- login (codex device code) -------------------------------------------------------

    /** Ask the VPS to open a Codex device authorization. Returns the code to show the user. */
    suspend fun startCodex(): CodexDevice {
        val keys = ConnectedAccounts.ExchangeKeys()
        val data = call { api.codexDeviceStart(keys.publicKeyB64Url) }
        // transactionId wins over deviceAuthId; with neither, the login cannot be polled, so it
        // fails.
        val id = data["transactionId"].str ?: data["deviceAuthId"].str
            ?: throw IllegalStateException("Сервер не начал вход")
        val code = data["userCode"].str ?: throw IllegalStateException("Сервер не дал код")
        // Fallback when the server omits the verification URL.
        val url = data["verificationUrl"].str ?: "https://auth.openai.com/codex/device"
        // Defaults to 5 s and is clamped to 1–30 s.
        val interval = (data["intervalMs"].long ?: 5000L).coerceIn(1000L, 30000L)
        return CodexDevice(id, code, url, interval, keys)
    }

    /**
     * Wraps fixed values as providers for the overload that reads them lazily.
     */
    suspend fun finishCodex(
        d: CodexDevice,
        label: String?,
        watchOnly: Boolean,
        reconnect: ConnectedAccount?,
    ): ConnectedAccount = finishCodex(d, { label }, { watchOnly }, reconnect)

  suspend fun setDefault(agentId: String, choice: ConnectedAccounts.Choice) {
    // With auto-switch on, a subscription profile is written into the auto group and the group is
    // resynced; otherwise auto-switch is turned off first and the plain default is written.
    val auto = state.value.autoSwitch(agentId)
    if (auto && choice is ConnectedAccounts.Choice.Profile && choice.service.subscription) {
      api.updateSettings { ConnectedAccounts.withDefault(ConnectedAccounts.withDefault(it, agentId, choice), agentId, Choice.Group(choice.service, AUTO_GROUP)) }
      syncAutoGroupAfterAccountChange(agentId)
    } else {
      if (auto) setAutoSwitch(agentId, false)
      api.updateSettings { ConnectedAccounts.withDefault(it, agentId, choice) }
    }
  }

  suspend fun setWatchOnly(a: ConnectedAccount, on: Boolean) {
    api.updateSettings { ConnectedAccounts.withWatchOnly(it, a.service.id, a.profileId, on) }
    // Resync the auto-switch group when auto-switch is on for this agent.
    if (state.value.autoSwitch(a.service.agentId)) {
      syncAutoGroupAfterAccountChange(a.service.agentId)
    }
  }

  // Adds an account from a pasted key after checking the key for the service.
  suspend fun addKey(
    service: AccountService, key: String, label: String?, watchOnly: Boolean, reconnect: ConnectedAccount? = null,
  ): ConnectedAccount {
    // A bad key throws here before anything is stored, with the problem text as the message.
    AccountLogin.keyProblem(service, key)?.let { throw IllegalArgumentException(it) }
    val t = now()
    return store(service, { id ->
      buildJsonObject {
        put("id", id)
        put("service", service.id)
        put("key", key)
        put("createdAt", t)
      }
    }, label, watchOnly, reconnect)
  }

  suspend fun rename(a: ConnectedAccount, label: String?) {
    api.updateSettings { ConnectedAccounts.withLabel(it, a.service.id, a.profileId, label) }
  }

  // Polls the Codex device sign-in for up to 15 minutes, then stores the account from the opened bundle.
  suspend fun finishCodex(
    d: CodexDevice, label: () -> String?, watchOnly: () -> Boolean, reconnect: ConnectedAccount? = null,
  ): ConnectedAccount {
    val until = now() + 900_000L
    var wait = d.intervalMs
    // The deadline is checked before each delay, so the last poll can land up to one wait after
    // the 15 minutes.
    while (now() < until) {
      delay(wait)
      val r = call { api.codexDevicePoll(d.transactionId) }
      // Any status other than "success", including a missing one, keeps polling until the
      // deadline.
      if (r.get("status").getStr() == "success") {
        val payload = r.get("bundle").getStr()?.let { d.keys.open(it) }
          ?: error("Не удалось прочитать ответ входа — нажмите «Перезапустить вход»")
        val t = now()
        return store(AccountService.codex, { id ->
          buildJsonObject {
            // The bundle's fields go in first, so the id and createdAt written after them replace
            // any keys with the same names.
            payload.forEach { (k, v) -> put(k, v) }
            put("id", id)
            put("createdAt", t)
          }
        }, label(), watchOnly(), reconnect)
      }
      // The server may ask for a longer or shorter pause; keep it between 1 and 30 seconds.
      wait = (r.get("retryAfterMs").getLong() ?: d.intervalMs).coerceIn(1000L, 30000L)
    }
    error("Код устарел — нажмите «Перезапустить вход»")
  }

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
        api.updateSettings { st -> ConnectedAccounts.withoutAccount(st, a.service.id, a.profileId) }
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
        val preferred = state.defaultOfService(service)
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
                api.updateSettings { st -> ConnectedAccounts.withDefault(st, agentId, Choice.Group(service, AUTO_GROUP)) }
            } else {
                stopGroupSwitching(service)
                // Switch back to the service's default profile, or to the native account when that
                // one is not valid.
                val prev = state.value.defaultOfService(service)?.let {
                    val choice = Choice.Profile(service, it)
                    if (state.value.valid(choice)) choice else null
                } ?: Choice.Native
                api.updateSettings { st -> ConnectedAccounts.withDefault(st, agentId, prev) }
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

    /**
     * Turns off auto-switching on the account's automatic group. Does nothing when the group
     * cannot be read or auto-switching is already off.
     */
    private suspend fun stopGroupSwitching(service: AccountService) {
        val automatic = call { readAutoGroup(service) } ?: return
        // A missing policy or autoSwitch yields null, which is not treated as off, so the patch
        // still runs.
        val currentAutoSwitch = getBool(get(get(automatic, "policy"), "autoSwitch"))
        // Already off: avoid a redundant patch round-trip.
        if (currentAutoSwitch == false) return

        // Null is recorded while the patch is pending; false is recorded only after the call
        // returns.
        rememberAutoPolicy(service, enabled = null)
        call {
            // Sends the generation read above; a missing generation is sent as 0.
            api.patchGroup(
                service.id,
                "zenmerex-auto",
                jsonOf(
                    "policy" to jsonOf("autoSwitch" to false),
                    "expectedGeneration" to (getLong(get(automatic, "generation")) ?: 0L),
                ),
            )
        }
        rememberAutoPolicy(service, false)
    }

    /**
     * Re-syncs the automatic group after an account change. Cancellation passes through; any other
     * failure is reported as an [IllegalStateException] that keeps the sync error as its cause.
     */
    private suspend fun syncAutoGroupAfterAccountChange(agentId: String) {
        try {
            syncAutoGroup(agentId)
        } catch (error: CancellationException) {
            // This catch must stay first: CancellationException is an Exception and would
            // otherwise be wrapped.
            throw error
        } catch (error: Exception) {
            // The sync error stays in the cause chain; the message itself is one line for the user.
            throw IllegalStateException("Изменение сохранено, но очередь аккаунтов не обновилась. Проверьте связь.", error)
        }
    }

    /**
     * Keeps ZenmeRex's own auto group for the agent's subscription service in step with its
     * rotation: creates the group when it is missing, adds or repairs members, disables members
     * that left the rotation and brings the priority policy in line.
     */
    internal suspend fun syncAutoGroup(agentId: String, enable: Boolean = false) {
        val service = AccountService.subscriptionOf(agentId) ?: return
        val wanted = rotation(agentId)
        val gid = AUTO_GROUP
        val g = Ref.ObjectRef<JsonElement?>()
        g.element = readAutoGroup(service)
        // Auto-switch stays on once the group already has it, or when it is asked for.
        val postSync = enable || g.element["policy"]["autoSwitch"].getBool() == true
        if (g.element == null) {
            // Clear the remembered policy while the group is being created.
            rememberAutoPolicy(service, null)
            val policy = jsonOf("strategy" to "priority", "autoSwitch" to postSync)
            val members = wanted.mapIndexed { i, a ->
                jsonOf("profileId" to a.profileId, "priority" to (i + 1) * 10, "enabled" to true)
            }
            // With an empty rotation the group is created with no members and no active profile.
            call { api.createGroup(service.id, jsonOf("groupId" to gid, "displayName" to "ZenmeRex: переключение по лимиту", "policy" to policy, "members" to members, "activeProfileId" to wanted.firstOrNull()?.profileId)) }
            // Remember the policy only after the create succeeded.
            rememberAutoPolicy(service, postSync)
            return
        }
        // Each change sends the generation last read as expectedGeneration, so every change is
        // followed by reread() to carry the current value into the next call.
        var generation = g.element["generation"].getLong() ?: 0L
        // This map holds the members as first read and is not refreshed by reread(); members
        // without a profileId are keyed by an empty string.
        val members = g.element["members"].getArr()?.associateBy { it["profileId"].getStr().orEmpty() } ?: emptyMap()

        // Reloads the group and its generation after a change.
        suspend fun reread() {
            g.element = readAutoGroup(service)
            // When the reread group has no generation, the previous value is kept rather than
            // reset to 0.
            generation = g.element["generation"].getLong() ?: generation
        }

        // Add missing wanted members and repair disabled ones or ones with a stale priority,
        // re-reading the group after each change.
        for ((i, a) in wanted.withIndex()) {
            // Priorities step by 10 in rotation order, so the first wanted account gets 10, the
            // second 20 and the third 30.
            val priority = (i + 1) * 10
            val m = members[a.profileId]
            if (m == null) {
                call { api.addMember(service.id, gid, jsonOf("profileId" to a.profileId, "priority" to priority, "enabled" to true, "expectedGeneration" to generation)) }
            } else {
                // Already a member: re-enable it and fix its priority in place.
                val needsPatch = m["enabled"].getBool() == false || m["priority"].getLong() != priority.toLong()
                if (!needsPatch) continue
                call { api.patchMember(service.id, gid, a.profileId, jsonOf("priority" to priority, "enabled" to true, "expectedGeneration" to generation)) }
            }
            reread()
        }
        // Disable members of accounts that left the rotation.
        val keep = wanted.map { it.profileId }.toSet()
        for ((pid, m) in members) {
            // A member with no enabled flag counts as enabled and is disabled here.
            if (pid !in keep && m["enabled"].getBool() != false) {
                call { api.patchMember(service.id, gid, pid, jsonOf("enabled" to false, "expectedGeneration" to generation)) }
                reread()
            }
        }
        // Bring the group policy in line when it differs from the latest auto-switch wish.
        val latestAuto = enable || g.element["policy"]["autoSwitch"].getBool() == true
        if (g.element["policy"]["autoSwitch"].getBool() != latestAuto || g.element["policy"]["strategy"].getStr() != "priority") {
            rememberAutoPolicy(service, null)
            call { api.patchGroup(service.id, gid, jsonOf("policy" to jsonOf("strategy" to "priority", "autoSwitch" to latestAuto), "expectedGeneration" to generation)) }
            rememberAutoPolicy(service, latestAuto)
            reread()
        }
    }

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

    /**
     * Every member except machineKey suspends, so callers must run inside a coroutine.
     */
    interface Api {
        val machineKey: ByteArray
        suspend fun refreshProfile()
        suspend fun updateSettings(transform: (JsonObject) -> JsonObject)
        /**
         * The public key is passed already encoded as base64url text, not raw bytes.
         */
        suspend fun codexDeviceStart(publicKeyB64Url: String): JsonElement
        suspend fun codexDevicePoll(transactionId: String): JsonElement
        suspend fun putCredential(
            serviceId: String, profileId: String, body: JsonObject,
        ): JsonElement
        suspend fun deleteCredential(
            serviceId: String, profileId: String, revision: String, cleanupGroups: Boolean,
        )
        suspend fun group(serviceId: String, groupId: String): JsonElement
        suspend fun createGroup(serviceId: String, body: JsonObject): JsonElement
        suspend fun patchGroup(serviceId: String, groupId: String, body: JsonObject): JsonElement
        suspend fun addMember(serviceId: String, groupId: String, body: JsonObject): JsonElement
        suspend fun patchMember(
            serviceId: String, groupId: String, profileId: String, body: JsonObject,
        ): JsonElement
        suspend fun usage(serviceId: String, profileId: String, agentId: String): ProviderUsage?
        suspend fun switchChat(
            machineId: String, sessionId: String, agentId: String, bindings: JsonObject,
        ): JsonElement
    }

    /**
     * One device-login attempt. Its transactionId is what codexDevicePoll takes. keys is internal,
     * so code outside this module sees the other fields but not the exchange keys.
     */
    data class CodexDevice(
        val transactionId: String,
        val userCode: String,
        val verificationUrl: String,
        val intervalMs: Long,
        internal val keys: ConnectedAccounts.ExchangeKeys,
    )
}

private const val AUTO_GROUP = "zenmerex-auto"

/**
 * The default profile for a service: the agent's picked profile when it
 * belongs to this service, otherwise the service-wide default.
 */
fun ConnectedAccounts.State.defaultOfService(service: AccountService): String? =
    (defaults[service.agentId] as? ConnectedAccounts.Choice.Profile)
        ?.takeIf { it.service == service }?.profileId
        ?: serviceDefaults[service.id]
