/*
 * Turns a profile document and a settings JSON object into an immutable State of connected service
 * accounts, groups, per-agent default choices, per-service selections and switch consents, and
 * writes user decisions back as new settings objects. parse is the only reader; State methods then
 * resolve the effective default, check that it is still valid and pick the concrete profile a
 * group stands for. The with* functions never mutate their input: each rebuilds one settings key
 * and returns a copy through with, so they chain, as withoutAccount does. Helpers at the end
 * derive profile ids and usage record ids, and ExchangeKeys opens sealed login bundles.
 */
package com.zenmerex.app.core.accounts

import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.crypto.hJson
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getObj
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.with
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.net.URLEncoder

/**
 * Подключённые аккаунты сервисов: разбор профиля и настроек, запись
 * выбора, подписей, watch-only и согласий обратно в настройки.
 */
object ConnectedAccounts {

    // ключи настроек
    const val LABELS = "connectedServicesProfileLabelByKey"
    /**
     * Keyed by serviceId with a profileId string value; withDefault rewrites it, and defaultOf and
     * defaultAccountOf fall back to it for the auto group.
     */
    const val DEFAULT_BY_SERVICE = "connectedServicesDefaultProfileByServiceId"
    /**
     * Holds bindingsByAgentId, each entry shaped like the output of bindings; parse reads it only
     * for agents listed in AGENTS.
     */
    const val DEFAULT_BY_AGENT = "connectedServicesDefaultAuthByAgentIdV1"
    /**
     * Stores a "profiles" array of plain "serviceId/profileId" keys, not URL-encoded like label
     * keys.
     */
    const val WATCH_ONLY = "homeagentConnectedServicesWatchOnlyV1"
    /**
     * Stores a sorted "pairs" array of keys built by pairKey.
     */
    const val SWITCH_CONSENT = "homeagentAccountSwitchConsentV1"
    const val STATE_SHARING = "connectedServicesProviderStateSharingSettingsV1"
    const val AUTO_GROUP = "zenmerex-auto"
    const val WATCH_ONLY_ERROR = "zenmerex_watch_only_account"

    /**
     * Agent ids in AccountService declaration order, each once even when several services share an
     * agent.
     */
    val AGENTS: List<String> by lazy { AccountService.entries.map { it.agentId }.distinct() }
    val ADDABLE_AGENTS: List<String> by lazy {
        AccountService.entries.filter { it.addable }.map { it.agentId }.distinct()
    }
    const val NATIVE_TITLE = "Вход на компьютере"
    const val AUTO_TITLE = "Любой с запасом лимита"

    /**
     * First character must be alphanumeric, followed by up to 63 letters, digits, underscores,
     * colons or hyphens, so at most 64 characters.
     */
    private val PROFILE_ID = Regex("^[a-zA-Z0-9][a-zA-Z0-9_:-]{0,63}$")
    /**
     * isSandboxLogin checks only this prefix, so any profileId starting with it is left out of
     * runnable and valid.
     */
    private const val SANDBOX_LOGIN_PREFIX = "sandbox-"
    /**
     * The profile keys that withAccountsOf copies from an event into the profile.
     */
    private val PROFILE_ACCOUNT_KEYS =
        listOf("connectedServices", "connectedServicesV2", "connectedServiceCredentialRevisionsV1")

    /** Что выбрано. serviceId определяет и приложение. */
    sealed interface Choice {
        /** Вход на компьютере, без подключённого аккаунта. */
        data object Native : Choice
        data class Profile(val service: AccountService, val profileId: String) : Choice
        data class Group(val service: AccountService, val groupId: String) : Choice
    }

    /** Группа профилей сервиса с активным участником. */
    data class Group(
        val service: AccountService,
        val groupId: String,
        val activeProfileId: String?,
        val generation: Long,
        val members: List<String>,
    )

    /**
     * Built by parse, which is the only place loaded becomes true, so a default instance means
     * nothing has been read yet. Lookups below scan the lists linearly.
     */
    data class State(
        val accounts: List<ConnectedAccount> = emptyList(),
        val groups: List<Group> = emptyList(),
        val defaults: Map<String, Choice> = emptyMap(),
        /** ключи согласованных пар из [pairKey] */
        val consents: Set<String> = emptySet(),
        val loaded: Boolean = false,
        /** Выбранный профиль по serviceId. */
        val serviceDefaults: Map<String, String> = emptyMap(),
        /** Явное решение о подмене аккаунта по agentId. */
        val autoSwitchPolicies: Map<String, Boolean?> = emptyMap(),
    ) {
        fun forAgent(agentId: String) = accounts.filter { it.service.agentId == agentId }

        /**
         * Matches on both ids; null when either id is null or nothing matches, the first match
         * when several do.
         */
        fun find(serviceId: String?, profileId: String?) =
            accounts.firstOrNull { it.service.id == serviceId && it.profileId == profileId }

        /** Аккаунты агента, которыми можно запускать: canRun и не вход в песочнице. */
        fun runnable(agentId: String) =
            forAgent(agentId).filter { it.canRun && !isSandboxLogin(it.profileId) }

        /**
         * Null when the agent has no subscription service or no account carries the sandbox
         * profileId derived from machineId.
         */
        fun sandboxLogin(agentId: String, machineId: String): ConnectedAccount? {
            val service = AccountService.subscriptionOf(agentId) ?: return null
            return find(service.id, sandboxLoginProfileId(machineId))
        }

        /** Есть ли у агента хоть один запускаемый аккаунт. */
        fun hasChoice(agentId: String) = runnable(agentId).isNotEmpty()

        /** Подменяет ли daemon сам. */
        fun autoSwitch(agentId: String) =
            autoSwitchPolicies[agentId]
                ?: ((defaults[agentId] as? Choice.Group)?.groupId == AUTO_GROUP)

        /**
         * False only when the agent's key is present in autoSwitchPolicies with a null value; a
         * missing key counts as confirmed.
         */
        fun autoSwitchConfirmed(agentId: String) =
            !autoSwitchPolicies.containsKey(agentId) || autoSwitchPolicies[agentId] != null

        fun defaultOf(agentId: String): Choice {
            val d = defaults[agentId]
            // Auto group with switching explicitly off: use the profile saved for the service,
            // e.g. serviceDefaults {svc: "work"} gives Profile(svc, "work") if that account can
            // run, else Native. A null policy does not take this branch.
            if (d is Choice.Group && d.groupId == AUTO_GROUP &&
                autoSwitchPolicies[agentId] == false) {
                val saved = serviceDefaults[d.service.id]
                if (saved != null) {
                    val choice = Choice.Profile(d.service, saved)
                    if (valid(choice)) return choice
                }
                return Choice.Native
            }
            // A missing default and one that no longer validates both end as Native.
            if (d != null && valid(d)) return d
            return Choice.Native
        }

        /**
         * A profile needs an existing account with canRun true and must not be a sandbox login; a
         * group only has to exist in groups, whatever its members' state.
         */
        fun valid(c: Choice): Boolean = when (c) {
            Choice.Native -> true
            is Choice.Profile -> find(c.service.id, c.profileId)?.canRun == true &&
                !isSandboxLogin(c.profileId)
            is Choice.Group -> groups.any { it.service == c.service && it.groupId == c.groupId }
        }

        /** совпадает ли аккаунт с дефолтом своего агента */
        fun isDefault(a: ConnectedAccount): Boolean = defaultAccountOf(a.service.agentId) == a.choice

        /**
         * Дефолт агента как конкретный аккаунт: для группы — подходящий
         * участник, иначе сам дефолт.
         */
        fun defaultAccountOf(agentId: String): Choice {
            // Non-group defaults are returned as they are, already validated by defaultOf.
            val d = defaultOf(agentId)
            if (d !is Choice.Group) return d
            // If the group is missing from groups, the group choice itself comes back, so callers
            // may still receive a Choice.Group.
            val group = groups.firstOrNull { it.service == d.service && it.groupId == d.groupId }
                ?: return d
            // авто-группа берёт выбор по сервису, обычная — своего активного участника
            val candidate =
                if (d.groupId == AUTO_GROUP) serviceDefaults[d.service.id]
                else group.activeProfileId
            // Example: members [a, b, c], candidate b cannot run, a can → a. When no member is
            // eligible the group choice is returned unchanged.
            val pick =
                if (candidate != null && isEligible(group, d, candidate)) candidate
                else group.members.firstOrNull { isEligible(group, d, it) } ?: return d
            return Choice.Profile(d.service, pick)
        }

        /**
         * Eligible means listed as a member and runnable; unlike valid, sandbox logins are not
         * excluded here.
         */
        private fun isEligible(group: Group, d: Choice.Group, id: String): Boolean =
            id in group.members && find(d.service.id, id)?.canRun == true

        /** обведена ли строка «Вход на компьютере» */
        fun nativeIsDefault(agentId: String) = defaultOf(agentId) == Choice.Native

        /**
         * Every group gets AUTO_TITLE whatever its id; a profile whose account is gone gets the
         * placeholder title.
         */
        fun titleOf(c: Choice): String = when (c) {
            Choice.Native -> NATIVE_TITLE
            is Choice.Profile -> find(c.service.id, c.profileId)?.title ?: "Аккаунт удалён"
            is Choice.Group -> AUTO_TITLE
        }

        /**
         * Builds the options: the auto group when auto-switching is on and the agent has a
         * subscription service, then Native, then each runnable account.
         */
        fun choices(agentId: String): List<Choice> {
            val c = mutableListOf<Choice>()
            if (autoSwitch(agentId)) {
                AccountService.subscriptionOf(agentId)
                    ?.let { c.add(Choice.Group(it, AUTO_GROUP)) }
            }
            c.add(Choice.Native)
            runnable(agentId).forEach { c.add(Choice.Profile(it.service, it.profileId)) }
            // The current default goes first and is removed from its old place, so it appears
            // once; it is added even when not among the built options, as with a non-auto group.
            val cur = defaultOf(agentId)
            // дефолт всегда первым
            return listOf(cur) + c.filter { it != cur }
        }
    }

    /**
     * Plain key without encoding; labelOf reads it as a fallback and withLabel deletes it.
     */
    fun profileKey(serviceId: String, profileId: String): String = "$serviceId/$profileId"

    // ── чтение state ───────────────────────────────────────────────────

    fun parse(profile: JsonElement?, settings: JsonObject?): State {
        // Missing settings or keys yield null or empty results, so parsing null inputs gives an
        // empty State with loaded set.
        val labels = getObj(get(settings, LABELS))
        val watch = watchOnlyKeys(settings)

        // Map key is "serviceId/profileId"; a missing part becomes an empty string, and a later
        // duplicate key replaces an earlier one.
        val revisions = getArr(get(profile, "connectedServiceCredentialRevisionsV1"))
            .orEmpty().associate {
                "${getStr(get(it,"serviceId")).orEmpty()}/${getStr(get(it,"profileId")).orEmpty()}" to
                    getStr(get(it, "credentialRevision"))
            }

        val accounts = mutableListOf<ConnectedAccount>()
        val groups = mutableListOf<Group>()
        for (svc in getArr(get(profile, "connectedServicesV2")).orEmpty()) {
            // Services unknown to AccountService are skipped together with their profiles and
            // groups.
            val service = AccountService.of(getStr(get(svc, "serviceId"))) ?: continue
            for (p in getArr(get(svc, "profiles")).orEmpty()) {
                val id = getStr(get(p, "profileId")) ?: continue
                val key = "${service.id}/$id"
                // Profiles without profileId were skipped above; status defaults to "connected", a
                // blank email becomes null, and watch-only is matched with the plain key.
                accounts += ConnectedAccount(
                    service,
                    id,
                    labelOf(labels, service.id, id),
                    getStr(get(p, "providerEmail"))?.takeIf { it.isNotBlank() },
                    getStr(get(p, "kind")),
                    getStr(get(p, "status")) ?: "connected",
                    revisions[key],
                    key in watch,
                )
            }
            for (g in getArr(get(svc, "groups")).orEmpty()) {
                // The continue inside the arguments skips a group without groupId; a missing
                // generation becomes 0 and non-string member ids are dropped.
                groups += Group(
                    service = service,
                    groupId = getStr(get(g, "groupId")) ?: continue,
                    activeProfileId = getStr(get(g, "activeProfileId")),
                    generation = getLong(get(g, "generation")) ?: 0L,
                    members = getArr(get(g, "memberProfileIds")).orEmpty()
                        .mapNotNull { getStr(it) },
                )
            }
        }

        // Ordered by AccountService declaration order, then case-insensitive title, independent of
        // JSON order.
        accounts.sortWith(
            compareBy({ AccountService.entries.indexOf(it.service) }, { it.title.lowercase() }),
        )

        val defaults = mutableMapOf<String, Choice>()
        // An agent whose entry yields no connected binding gets no default, which defaultOf treats
        // as Native.
        val byAgent = getObj(get(get(settings, DEFAULT_BY_AGENT), "bindingsByAgentId"))
        for (agentId in AGENTS) {
            val bindings = getObj(get(byAgent?.get(agentId), "bindingsByServiceId")) ?: continue
            choiceOf(bindings)?.let { defaults[agentId] = it }
        }

        val consents = getArr(get(get(settings, SWITCH_CONSENT), "pairs"))
            .orEmpty().mapNotNull { getStr(it) }.toSet()

        // Entries whose value is not a string are dropped.
        val serviceDefaults = getObj(get(settings, DEFAULT_BY_SERVICE)).orEmpty()
            .mapNotNull { (k, v) -> getStr(v)?.let { k to it } }.toMap()

        // autoSwitchPolicies is not read from settings and stays empty in the result, so
        // autoSwitch here follows whether the default is the auto group.
        return State(
            accounts, groups, defaults, consents, loaded = true,
            serviceDefaults = serviceDefaults,
        )
    }

    private fun labelOf(labels: JsonObject?, serviceId: String, profileId: String): String? {
        if (labels == null) return null
        // сначала экранированный ключ, потом обычный
        val encoded = "${encode(serviceId)}/${encode(profileId)}"
        // withLabel writes the encoded key; the plain key is read only as a fallback. Blank or
        // whitespace-only labels count as absent.
        val label = getStr(labels[encoded]) ?: getStr(labels[profileKey(serviceId, profileId)])
        return label?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * URLEncoder uses form encoding, turning a space into "+" while a literal plus becomes "%2B",
     * so the replace affects only spaces: "my work" → "my%20work".
     */
    private fun encode(s: String): String =
        URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /** ключи профилей "service/id", отмеченных как watch-only */
    fun watchOnlyKeys(settings: JsonObject?): Set<String> =
        getArr(get(get(settings, WATCH_ONLY), "profiles"))
            .orEmpty().mapNotNull { getStr(it)?.trim() }
            .filter { it.contains('/') }.toSet()

    /** Первая connected-привязка из слайса известного сервиса. */
    fun choiceOf(bindingsByServiceId: JsonObject?): Choice? {
        if (bindingsByServiceId == null) return null
        // Iterates in the object's key order; the first known service with source "connected"
        // decides, even if its binding has no usable id, and later services are then not
        // consulted.
        for ((serviceId, b) in bindingsByServiceId) {
            val service = AccountService.of(serviceId) ?: continue
            if (getStr(get(b, "source")) == "connected") {
                val groupId = getStr(get(b, "groupId"))
                val profileId = getStr(get(b, "profileId"))
                // A group selection without groupId falls back to profileId, and yields null if
                // that is missing too.
                return if (getStr(get(b, "selection")) == "group" && groupId != null)
                    Choice.Group(service, groupId)
                else profileId?.let { Choice.Profile(service, it) }
            }
        }
        return null
    }

    fun choiceOfSession(metadata: JsonObject?): Choice? =
        choiceOf(getObj(get(get(metadata, "connectedServices"), "bindingsByServiceId")))

    fun profileOfSession(state: State, metadata: JsonObject?): Choice.Profile? {
        val bindings = getObj(get(get(metadata, "connectedServices"), "bindingsByServiceId"))
            ?: return null
        return when (val c = choiceOf(bindings)) {
            is Choice.Profile -> c
            is Choice.Group -> {
                // For a group binding, a profileId pinned in the session's own binding wins;
                // otherwise the group's current activeProfileId from state is used, and null
                // results when neither exists.
                val entry = bindings[c.service.id]
                val pinned = getStr(get(entry, "profileId"))
                val active = pinned ?: state.groups
                    .firstOrNull { it.service == c.service && it.groupId == c.groupId }
                    ?.activeProfileId
                active?.let { Choice.Profile(c.service, it) }
            }
            else -> null
        }
    }

    /**
     * Null both when no profile can be resolved from the session and when that profile is not
     * among the parsed accounts.
     */
    fun accountOfSession(state: State, metadata: JsonObject?): ConnectedAccount? {
        val profile = profileOfSession(state, metadata) ?: return null
        return state.find(profile.service.id, profile.profileId)
    }

    // ── запись настроек ────────────────────────────────────────────────

    /** Привязки всех сервисов агента: выбранный — connected, остальные — native. */
    fun bindings(agentId: String, choice: Choice): JsonObject {
        // Only the chosen service receives a connected binding; for Native no service matches, so
        // every service of the agent gets source native.
        val chosen = when (choice) {
            Choice.Native -> null
            is Choice.Profile -> choice.service
            is Choice.Group -> choice.service
        }
        val map = AccountService.forAgent(agentId).associate { s ->
            s.id to if (s != chosen) jsonOf("source" to "native") else when (choice) {
                is Choice.Profile -> jsonOf(
                    "source" to "connected",
                    "selection" to "profile",
                    "profileId" to choice.profileId,
                )
                is Choice.Group -> jsonOf(
                    "source" to "connected",
                    "selection" to "group",
                    "groupId" to choice.groupId,
                )
                Choice.Native -> jsonOf("source" to "native")
            }
        }
        // Example: services s1, s2 and Profile(s2, "p") give
        // {"v":1,"bindingsByServiceId":{"s1":{"source":"native"},"s2":{"source":"connected","selection":"profile","profileId":"p"}}}.
        return jsonOf("v" to 1, "bindingsByServiceId" to JsonObject(map))
    }

    fun withLabel(
        settings: JsonObject, serviceId: String, profileId: String, label: String?,
    ): JsonObject {
        // The label always goes under the encoded key that labelOf checks first; a null or blank
        // label deletes it.
        val labels = getObj(settings[LABELS]).orEmpty().toMutableMap()
        val key = "${encode(serviceId)}/${encode(profileId)}"
        labels.remove("$serviceId/$profileId")  // ключ без экранирования больше не пишется
        val next = label?.trim()?.takeIf { it.isNotEmpty() }
        if (next == null) labels.remove(key) else labels[key] = JsonPrimitive(next)
        return settings.with(LABELS, JsonObject(labels))
    }

    /** Отмечает профиль как watch-only или снимает отметку. */
    fun withWatchOnly(
        settings: JsonObject, serviceId: String, profileId: String, on: Boolean,
    ): JsonObject {
        // The unencoded key matches watchOnlyKeys; adding twice or removing an absent key changes
        // nothing, and sorting keeps the stored array stable.
        val key = "$serviceId/$profileId"
        val next = watchOnlyKeys(settings).let { if (on) it + key else it - key }.sorted()
        return settings.with(WATCH_ONLY, jsonOf(
            "v" to 1, "profiles" to JsonArray(next.map { JsonPrimitive(it) }),
        ))
    }

    fun withDefault(
        settings: JsonObject, agentId: String, choice: Choice,
    ): JsonObject {
        // Other agents' entries and other fields of the stored document are kept; only v and this
        // agent's entry change.
        val doc = getObj(settings[DEFAULT_BY_AGENT]) ?: jsonOf("v" to 1)
        val byAgent = getObj(doc["bindingsByAgentId"]).orEmpty().toMutableMap()
        // Native deletes the agent's entry, which parse reads as no default and defaultOf turns
        // into Native.
        if (choice == Choice.Native) byAgent.remove(agentId)
        else byAgent[agentId] = jsonOf(
            "v" to 1,
            "bindingsByServiceId" to bindings(agentId, choice)["bindingsByServiceId"],
        )
        val next = settings.with(DEFAULT_BY_AGENT,
            doc.with("v", JsonPrimitive(1)).with("bindingsByAgentId", JsonObject(byAgent)))

        // выбор по сервису: группа его не трогает, профиль записывает свой
        val selections = getObj(settings[DEFAULT_BY_SERVICE]).orEmpty().toMutableMap()
        if (choice !is Choice.Group) {
            AccountService.forAgent(agentId).forEach { selections.remove(it.id) }
        }
        if (choice is Choice.Profile) selections[choice.service.id] = JsonPrimitive(choice.profileId)
        return next.with(DEFAULT_BY_SERVICE, JsonObject(selections))
    }

    /**
     * Удаление аккаунта из списка — его label + watch-only ключ + дефолт,
     * если стоял на нём. Всё через RMW, каждый ключ отдельно.
     */
    fun withoutAccount(
        settings: JsonObject, serviceId: String, profileId: String,
    ): JsonObject {
        // Each step returns a new settings object that feeds the next, so label, watch-only mark
        // and default change in sequence on one copy.
        var next = withLabel(settings, serviceId, profileId, null)
        next = withWatchOnly(next, serviceId, profileId, false)
        val service = AccountService.of(serviceId) ?: return next
        // Parsing settings alone is enough to read defaults; accounts come out empty.
        val state = parse(null, next)
        val d = state.defaults[service.agentId]
        // Only a default pointing at exactly this profile is reset; a group default stays even if
        // the profile was a member.
        if (d is Choice.Profile && d.service == service && d.profileId == profileId)
            next = withDefault(next, service.agentId, Choice.Native)
        return next
    }

    // ── согласия на подмену ────────────────────────────────────────────

    fun pairKey(agentId: String, a: Choice, b: Choice): String =
        "$agentId:" + listOf(choiceKey(a), choiceKey(b)).sorted().joinToString("|")

    /**
     * pairKey sorts these keys, so the pair is unordered: Native and Profile(s, p) for agent x
     * give "x:native|s/p" in either order. The "group:" prefix keeps a group key apart from a
     * profile with the same id.
     */
    fun choiceKey(c: Choice): String = when (c) {
        Choice.Native -> "native"
        is Choice.Profile -> "${c.service.id}/${c.profileId}"
        is Choice.Group -> "group:${c.service.id}/${c.groupId}"
    }

    /** Добавляет согласие на подмену пары в настройки. */
    fun withConsent(settings: JsonObject, agentId: String, a: Choice, b: Choice): JsonObject {
        // Existing pairs are kept, the new key appended, duplicates dropped and the list sorted,
        // so repeating a consent leaves the array unchanged.
        val next = (getArr(get(settings[SWITCH_CONSENT], "pairs")).orEmpty()
            .mapNotNull { getStr(it) } + pairKey(agentId, a, b)).distinct().sorted()
        val withConsent = settings.with(SWITCH_CONSENT, jsonOf(
            "v" to 1, "pairs" to JsonArray(next.map { JsonPrimitive(it) }),
        ))
        // вместе с согласием агенту отмечается риск sharedStatePrivacy
        val sharing = getObj(withConsent[STATE_SHARING]) ?: jsonOf("v" to 1)
        // Other agents' risk flags and this agent's other flags are kept; only sharedStatePrivacy
        // is set to true.
        val risks = getObj(sharing["acknowledgedRisksByAgentId"]).orEmpty().toMutableMap()
        val mine = getObj(risks[agentId]) ?: JsonObject(emptyMap())
        risks[agentId] = mine.with("sharedStatePrivacy", JsonPrimitive(true))
        return withConsent.with(STATE_SHARING,
            sharing.with("acknowledgedRisksByAgentId", JsonObject(risks)))
    }

    // ── profileId ──────────────────────────────────────────────────────

    /**
     * profileId из локальной части email (или "account") с числовым
     * суффиксом, если такой уже есть.
     */
    fun newProfileId(service: AccountService, existing: Collection<String>, email: String? = null): String {
        // Example: local part "John.Doe+x" becomes "john-doe-x"; runs of other characters collapse
        // into one hyphen and edge hyphens are trimmed before cutting to 40 characters. Nothing
        // usable falls back to "account".
        val base = email?.substringBefore('@')
            ?.lowercase()
            ?.let { "[^a-z0-9]+".toRegex().replace(it, "-").trim('-') }
            ?.take(40)
            ?.takeIf { it.isNotEmpty() && PROFILE_ID.matches(it) }
            ?: "account"
        // The fallback base is never returned bare: without an email the first id is "account-2"
        // even if "account" is unused.
        if (base != "account" && base !in existing) return base
        var n = 2
        // Counts up from 2 until a free suffix is found, e.g. existing {"john", "john-2"} gives
        // "john-3".
        while ("$base-$n" in existing) n++
        return "$base-$n"
    }

    fun isProfileId(s: String): Boolean = PROFILE_ID.matches(s)

    /** profileId входа в песочнице: безопасные символы machineId, не длиннее 56. */
    fun sandboxLoginProfileId(machineId: String): String {
        // Other characters are dropped, not replaced; with the 8-character prefix the result is at
        // most 64 characters and starts with a letter, so it matches PROFILE_ID.
        val safeMachine = machineId
            .filter { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '_' || it == '-' }
            .take(56)
            .ifEmpty { "machine" }
        return "$SANDBOX_LOGIN_PREFIX$safeMachine"
    }

    fun isSandboxLogin(profileId: String): Boolean = profileId.startsWith(SANDBOX_LOGIN_PREFIX)

    /** Случайный profileId: "account-" и 5 байт в hex. */
    fun newComputerProfileId(): String =
        "account-" + Crypto.randomBytes(5).joinToString("") {
            (it.toInt() and 0xff).toString(16).padStart(2, '0')
        }

    /** Id записи использования: sha256 от JSON-ключа в base64url. */
    fun legacyUsageRecordId(agentId: String, serviceId: String, profileId: String): String {
        // The JSON text has a fixed key order, so the same three ids always hash to the same
        // record id.
        val json = "{\"providerId\":\"$agentId\",\"accountSubjectId\":\"legacy-connected-service:$serviceId:$profileId\",\"subjectKind\":\"unknown\",\"quotaScope\":\"account\"}"
        // The 32-byte SHA-256 digest is base64url-encoded behind the version prefix.
        return "paug_v1_" + B64.encUrl(Crypto.sha256(json.encodeToByteArray()))
    }

    /** Переносит ключи аккаунтов из события в профиль; null — в событии их нет. */
    fun withAccountsOf(profile: JsonElement?, event: JsonObject): JsonElement? {
        // Only keys present in the event are copied; the event's value replaces the profile's for
        // each such key, and other profile keys stay.
        val carried = PROFILE_ACCOUNT_KEYS.filter { event.containsKey(it) }
        if (carried.isEmpty()) return null
        // A null or non-object profile is treated as empty.
        val base = getObj(profile) ?: JsonObject(emptyMap())
        return JsonObject(base + carried.associateWith { event.getValue(it) })
    }

    /**
     * Any one signal is enough: status "success", a string bundle, or a boolean success set to
     * true.
     */
    fun isSuccess(b: JsonElement?): Boolean =
        getStr(get(b, "status")) == "success" ||
            getStr(get(b, "bundle")) != null ||
            getBool(get(b, "success")) == true

    /** Ключ обмена для входа в аккаунт; по умолчанию — случайные 32 байта. */
    class ExchangeKeys(val secretKey: ByteArray = Crypto.randomBytes(32)) {
        /**
         * Computed once at construction, so it always matches the secretKey this instance holds.
         */
        val publicKey: ByteArray = Crypto.boxPublicKey(secretKey)
        val publicKeyB64Url: String get() = B64.encUrl(publicKey)

        /**
         * Открывает bundle, запечатанный этим ключом. null — не
         * расшифровался или внутри не JSON-объект.
         */
        fun open(bundleB64Url: String): JsonObject? {
            // Malformed base64 and a bundle that fails to open both give null instead of throwing.
            val sealed = runCatching { B64.decUrl(bundleB64Url) }.getOrNull() ?: return null
            val plain = Crypto.openBoxBundle(sealed, secretKey) ?: return null
            // runCatching also turns JSON parse errors into null.
            return runCatching {
                getObj(hJson.parseToJsonElement(plain.decodeToString()))
            }.getOrNull()
        }
    }

}
