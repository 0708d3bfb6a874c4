/*
 * Builds one client's per-account app stores and wires them to its server updates. The sealed
 * stores share one HappierAccountKv and differ only by sealing kind and by their cache files under
 * cacheDir/apps. The init block loads them once the first session list arrives, and reloads a
 * store whenever a kv-batch-update names one of its keys. The rest are thin REST and machine-RPC
 * wrappers over the client: premium, grants and badge categories, achievements, automations with
 * sealed templates, per-computer usage readings, and the connected-accounts API handed to
 * AccountsStore.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.accounts.AccountsStore
import com.zenmerex.app.core.achievements.AchievementBook
import com.zenmerex.app.core.achievements.AchievementFacts
import com.zenmerex.app.core.achievements.AchievementState
import com.zenmerex.app.core.achievements.Earned
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.crypto.AccountScoped
import com.zenmerex.app.core.games.GameSettings
import com.zenmerex.app.core.games.GameStore
import com.zenmerex.app.core.games.tables.ServerTables
import com.zenmerex.app.core.games.tables.TableFriends
import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TableStore
import com.zenmerex.app.core.grants.Cosmetic
import com.zenmerex.app.core.grants.GrantBook
import com.zenmerex.app.core.grants.SeatLook
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.ProviderUsage
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.int
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.movies.FoundMovie
import com.zenmerex.app.core.movies.MovieCatalogSource
import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.movies.MovieLinker
import com.zenmerex.app.core.movies.MovieStore
import com.zenmerex.app.core.net.Http
import com.zenmerex.app.core.net.HttpException
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.plans.PlanStore
import com.zenmerex.app.core.premium.Premium
import com.zenmerex.app.core.reports.BugReports
import com.zenmerex.app.core.setup.SetupPlans
import com.zenmerex.app.core.tasks.TaskStore
import com.zenmerex.app.core.update.UpdateChannel
import java.io.File
import java.net.URLEncoder
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The account's card tables: its own, kept sealed in kv ([store]), and the friends' ones the server holds ([server]). */
class AppTables(val store: TableStore, val server: ServerTables) {
    /**
     * The own tables load first; if that throws, the server's are not loaded in this call.
     */
    suspend fun load() {
        store.load()
        server.load()
    }
}

/**
 * The apps' data of [HappierClient] (its part 4): plans and notes, tasks, games and card tables,
 * movies, achievements — each sealed in the account's kv, cached on this device — and what the
 * server keeps itself: automations and their runs, premium, grants, usage, connected accounts,
 * bug reports, the push check. Wire shapes: `stubs/server/routes/apps.js` and `apps-tables.js`.
 */
internal class HappierApps(private val client: HappierClient) {
    /**
     * One kv connection serves every sealed store below.
     */
    private val kv = HappierAccountKv(client)
    /**
     * Without a cache directory, every store gets null for its cache and pending files.
     */
    private fun file(name: String) = client.cacheDir?.let { File(it, "apps/$name") }
    /**
     * The kind is bound when the lambda is made, so each store always seals and opens with its own
     * kind.
     */
    private fun seal(kind: Int): (JsonObject) -> String = { client.sealAccount(it, kind) }
    private fun open(kind: Int): (String) -> JsonElement? = { client.openAccount(it, kind) }
    /**
     * Like open, but an item that does not open becomes JsonNull instead of null, for stores that
     * take a non-null opener.
     */
    private fun opened(kind: Int): (String) -> JsonElement = { client.openAccount(it, kind) ?: JsonNull }

    val plans = PlanStore(kv, seal(AccountScoped.KIND_PLAN_ITEM), open(AccountScoped.KIND_PLAN_ITEM),
        file("plans.json"), file("plans.pending.json"), background = client.scope)
    val tasks = TaskStore(kv, seal(AccountScoped.KIND_TASK_ITEM), open(AccountScoped.KIND_TASK_ITEM),
        file("tasks.json"), file("tasks.pending.json"), background = client.scope)
    val games = GameStore(kv, seal(AccountScoped.KIND_GAME_ITEM), open(AccountScoped.KIND_GAME_ITEM),
        file("games.json"), file("games.pending.json"), background = client.scope)
    /**
     * Tables seal with the games' kind, the same one GameStore uses; the server's tables get the
     * client's plain get and post and two cache files.
     */
    val tables = AppTables(
        TableStore(kv, seal(AccountScoped.KIND_GAME_ITEM), opened(AccountScoped.KIND_GAME_ITEM),
            file("tables.json"), file("tables.pending.json"), background = client.scope),
        ServerTables(client::get, client::post, client.scope, file("server-tables.json"), file("server-tables.waiting.json")),
    )
    /** Every table: the ones mirrored into people chats, the account's own, the server's. */
    val allTables: StateFlow<Map<String, TableItem>> = combine(
        tables.store.items,
        client.sessions.map { all ->
            all.values.mapNotNull { s -> TableFriends.mirrorOf(s.metadata, s.id, client.me.value?.id, client.keys::openDataKey) }.associateBy { it.id }
        },
        tables.server.items,
        AllTablesMerger(),
    ).stateIn(client.scope, SharingStarted.Eagerly, emptyMap())
    /**
     * Movies keep their passes in a second sealed set, with its own kind and files.
     */
    val movies = MovieStore(kv, seal(AccountScoped.KIND_MOVIE_ITEM), opened(AccountScoped.KIND_MOVIE_ITEM),
        file("movies.json"), file("movies.pending.json"), background = client.scope,
        passSeal = seal(AccountScoped.KIND_MOVIE_PASS), passOpen = opened(AccountScoped.KIND_MOVIE_PASS),
        passCacheFile = file("movie-passes.json"), passPendingFile = file("movie-passes.pending.json"))
    /** The films' catalog, from the update channel: ZENMEREX_UPDATES_URL points it elsewhere (a stand-in on this machine). */
    val movieCatalog = MovieCatalogSource(client.cacheDir?.let { File(it, "movies") },
        System.getenv("ZENMEREX_UPDATES_URL")?.takeIf { it.isNotBlank() } ?: UpdateChannel.BASE)
    /**
     * Unlike the stores above, the book also gets hooks that publish and tell what was earned.
     */
    val achievements = AchievementBook(kv, seal(AccountScoped.KIND_ACHIEVEMENTS), open(AccountScoped.KIND_ACHIEVEMENTS),
        file("achievements.json"), file("achievements.pending.json"), background = client.scope,
        publish = AchievementsPublisher(client), told = AchievementsTeller(client))
    val setupPlans = SetupPlans(client.cacheDir?.let { File(it, "setup-plans.json") })
    /**
     * Grants read two endpoints, the keys and the account's own list, with one cache file.
     */
    val grants = GrantBook({ client.get("/v1/zenmerex/grants/keys") }, { client.get("/v1/zenmerex/grants") },
        client.cacheDir?.let { File(it, "grant-keys.json") })

    /**
     * Null means not read from the server yet; loadPremium fills it.
     */
    private val _premium = MutableStateFlow<Premium.State?>(null)
    val premium: StateFlow<Premium.State?> = _premium
    /**
     * Null until loadAchievementsVisible has run.
     */
    private val _achievementsVisible = MutableStateFlow<Boolean?>(null)
    val achievementsVisible: StateFlow<Boolean?> = _achievementsVisible
    /**
     * Nothing is replayed, so a nonce sent while no one collects is lost; the buffer of 16 lets
     * emit return without waiting on slow collectors.
     */
    private val _pushTests = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val pushTests: SharedFlow<String> = _pushTests

    init {
        // Preview clients get no loading and no update handlers.
        if (!client.isPreview) {
            // The first whole load of the account loads the apps' data too; reconnects reload it (ReconnectCollector).
            client.scope.launch {
                // Waits for the first finished session refresh, then loads one store after
                // another; a failure is logged and the next load still runs.
                client.sessionsRefreshes.first { it > 0 }
                for (load in listOf(plans::load, tasks::load, games::load, tables::load, movies::load, achievements::load, ::loadPremium, ::loadAchievementsVisible)) {
                    runCatching { load() }.onFailure { AppLog.w("Apps", "not loaded", it) }
                }
            }
            // kv changes name only keys: each store they touch reads its keys again.
            client.onUpdate("kv-batch-update") { body ->
                val keys = body["changes"].arr.orEmpty().mapNotNull { it["key"].str }
                // Maps prefixes to loaders. A batch touching several stores reloads each store
                // once, and a key that matches no prefix reloads nothing. The movie prefix has no
                // trailing slash, so every key that starts with it counts.
                val stores = listOf(PlanStore.PREFIX to plans::load, "@zenmerex/task/" to tasks::load, "@zenmerex/game/" to games::load,
                    TableItem.PREFIX to tables.store::load, "@zenmerex/movie" to movies::load, "@zenmerex/achievements/" to achievements::load)
                // Each reload runs in its own coroutine, and its failure is swallowed.
                for ((prefix, load) in stores) if (keys.any { it.startsWith(prefix) }) client.scope.launch { runCatching { load() } }
            }
            // Table pushes are applied straight to the server tables; premium and grant pushes
            // fetch again; a push-test nonce is passed on to pushTests.
            client.onUpdate("table") { body -> tables.server.apply(body["table"]) }
            client.onUpdate("premium") { runCatching { loadPremium() } }
            client.onUpdate("grants") { runCatching { grants.refreshOwn() } }
            client.onUpdate("push-test") { body -> body["nonce"].str?.let { _pushTests.emit(it) } }
            // Counted again as the account's assistants and groups come and go, from the first list of chats on.
            client.scope.launch {
                client.sessionsRefreshes.first { it > 0 }
                // Pairs of assistant and group counts; distinctUntilChanged lets the collector run
                // only when either count changes.
                client.sessions.map { s -> s.values.count { Assistants.isAssistant(it) } to s.values.count { People.isGroup(it) } }
                    .distinctUntilChanged().collect(AchievementsCollector(client.scope, client))
            }
        }
    }

    // --- premium, grants, badge categories ---

    suspend fun loadPremium() {
        _premium.value = Premium.parse(client.get("/v1/zenmerex/premium"))
    }

    suspend fun grantPremium(id: String, until: Long?, badge: String?) {
        client.post("/v1/zenmerex/premium/grants", jsonOf("account" to id, "until" to until, "badge" to badge))
    }

    /**
     * The account id goes in the path here, URL-encoded, while grantPremium sends it in the body.
     */
    suspend fun revokePremium(id: String) {
        client.delete("/v1/zenmerex/premium/grants/" + URLEncoder.encode(id, "UTF-8"))
    }

    suspend fun createBadgeCategory(label: String, color: String) {
        client.post("/v1/zenmerex/badge-categories", jsonOf("label" to label, "color" to color))
    }

    suspend fun updateBadgeCategory(id: String, label: String?, color: String?) {
        patch("/v1/zenmerex/badge-categories/" + URLEncoder.encode(id, "UTF-8"), jsonOf("label" to label, "color" to color))
    }

    suspend fun deleteBadgeCategory(id: String) {
        client.delete("/v1/zenmerex/badge-categories/" + URLEncoder.encode(id, "UTF-8"))
    }

    /**
     * PATCH goes through Http.request with the client's server URL and token; the other verbs use
     * the client's own calls.
     */
    private suspend fun patch(path: String, body: JsonElement): JsonElement = Http.request("PATCH", client.serverUrl + path, client.token, body)

    /** Puts on [c]: the chosen look of the account's seat, kept in the games' settings; an exclusive item brings its grant. */
    suspend fun chooseLook(c: Cosmetic) {
        // Only exclusive looks need a grant. The cached own grants are used, or fetched when none
        // are cached yet; an empty cached list is not fetched again. No grant for c.id throws
        // before the settings change.
        val grant = if (!c.exclusive) null else (grants.own.value ?: grants.refreshOwn()).firstOrNull { it.item == c.id }?.grant
            ?: error("${c.title} is not among this account's grants")
        client.updateAccountSettings { s ->
            val g = GameSettings.of(s)
            // The look is laid over the existing seat look, or over a fresh one, inside the
            // settings transform.
            GameSettings.with(s, g.copy(look = (g.look ?: SeatLook()).with(c, grant)))
        }
    }

    // --- achievements ---

    /** What the achievements are counted from; a store not loaded yet is left out unless [all]. */
    fun achievementInputs(state: AchievementState, all: Boolean = false): AchievementFacts.Inputs {
        // of gives null for a store that has not loaded, so its facts are left out rather than
        // counted as empty; all forces every value.
        fun <T> of(loaded: Boolean, value: () -> T): T? = if (all || loaded) value() else null
        // Assistants and groups are counted from this one snapshot of the sessions.
        val sessions = client.sessions.value.values
        return AchievementFacts.Inputs(
            state = state,
            now = System.currentTimeMillis(),
            games = of(games.loaded.value) { games.items.value.values.map { it.item } },
            tables = of(tables.store.loaded.value) { allTables.value.values.toList() },
            assistants = of(client.sessionsLoaded.value) {
                // An assistant is known by its avatar key, or by its session id when it has none.
                sessions.filter { Assistants.isAssistant(it) }.map { AchievementFacts.AssistantSeen(Assistants.avatarKey(it) ?: it.id, it.createdAt) }
            },
            groups = of(client.sessionsLoaded.value) { sessions.filter { People.isGroup(it) }.map { it.createdAt } },
            movies = of(movies.loaded.value) { movies.items.value.values.map { it.item } },
            plans = of(plans.loaded.value) { plans.items.value.values.map { it.item } },
        )
    }

    /**
     * For whatever state the book passes in, a new AchievementInputsRef on the client builds the
     * inputs.
     */
    suspend fun countAchievements(): List<Earned> = achievements.count { AchievementInputsRef(client)(it) }

    /** The whole book, as the profile shows it to others. */
    suspend fun publishAchievements(earned: List<Earned>) {
        // Each earned entry is sent as its own JSON with its id added.
        client.post("/v1/zenmerex/achievements", jsonOf("earned" to earned.map { JsonObject(it.toJson() + ("id" to JsonPrimitive(it.id))) }))
    }

    /** Tells each assistant's computer what was just earned with it. */
    suspend fun tellAchievements(earned: List<Earned>) {
        // Only entries tied to an assistant are sent, grouped so each assistant gets one RPC with
        // all of its entries.
        for ((assistant, got) in earned.filter { it.assistant != null }.groupBy { it.assistant!! }) {
            // The machine id is the assistant id before its first '/': "m1/claude" goes to m1. An
            // id without '/' is used whole, and a blank one is skipped.
            val machine = assistant.substringBefore('/').ifBlank { null } ?: continue
            // Calls run one after another, each with a 15 s timeout.
            client.machineRpc(machine, ACHIEVEMENTS_RPC, jsonOf("assistant" to assistant, "earned" to got.map { JsonObject(it.toJson() + ("id" to JsonPrimitive(it.id))) }), 15_000)
        }
    }

    suspend fun noteAchievement(name: String, sessionId: String?) {
        // The mark is stored before the recount, so the count sees it.
        achievements.mark(name, AchievementState.Mark(System.currentTimeMillis(), sessionId))
        countAchievements()
    }

    fun notePomodoro(id: String, endsAt: Long) {
        // Runs in the client's scope, so callers need not suspend; a failure is only logged.
        client.scope.launch {
            runCatching {
                achievements.pomodoro(id, endsAt)
                countAchievements()
            }.onFailure { AppLog.w("Achievements", "the pomodoro was not noted", it) }
        }
    }

    suspend fun loadAchievementsVisible() {
        // A missing flag counts as visible.
        _achievementsVisible.value = client.get("/v1/zenmerex/achievements")["visible"].bool ?: true
    }

    suspend fun setAchievementsVisible(on: Boolean) {
        // The local flag follows the server's answer, or the requested value when the answer names
        // none.
        _achievementsVisible.value = client.post("/v1/zenmerex/achievements", jsonOf("visible" to on))["visible"].bool ?: on
    }

    // --- automations ---

    private fun scheduleOf(o: JsonElement?): HappierClient.Schedule = when (o["kind"].str) {
        "cron" -> HappierClient.Schedule.Cron(o["expr"].str.orEmpty(), o["timezone"].str)
        "interval" -> HappierClient.Schedule.Interval(o["everyMs"].long ?: 0L)
        else -> HappierClient.Schedule.Manual
    }

    /**
     * A cron schedule without a timezone is sent with this device's default zone. On the way back,
     * scheduleOf reads an unknown kind as Manual and a missing interval as 0 ms.
     */
    private fun scheduleJson(s: HappierClient.Schedule): JsonObject = when (s) {
        is HappierClient.Schedule.Cron -> jsonOf("kind" to "cron", "expr" to s.expr, "timezone" to (s.timezone ?: ZoneId.systemDefault().id))
        is HappierClient.Schedule.Interval -> jsonOf("kind" to "interval", "everyMs" to s.everyMs)
        HappierClient.Schedule.Manual -> jsonOf("kind" to "manual")
    }

    private fun automationOf(o: JsonObject?): HappierClient.Automation? {
        // Entries without an id are dropped.
        val id = o["id"].str ?: return null
        // The template is sealed to the account; one that does not open leaves the automation read-only.
        val template = o["template"].str?.let { client.openAccount(it, AccountScoped.KIND_AUTOMATION_TEMPLATE) }.obj
        // Fields from the template are null when it does not open. enabled is true unless it is
        // explicitly false, and failureCount defaults to 0.
        return HappierClient.Automation(
            id = id,
            name = o["name"].str.orEmpty(),
            schedule = scheduleOf(o["schedule"]),
            enabled = o["enabled"].bool != false,
            nextRunAt = o["nextRunAt"].long,
            existingSessionId = o["existingSessionId"].str,
            machineId = o["machineId"].str,
            prompt = template["prompt"].str,
            directory = template["directory"].str,
            agent = template["agent"].str,
            template = template,
            lastError = o["lastError"].str,
            failureCount = o["failureCount"].int ?: 0,
        )
    }

    suspend fun listAutomations(): List<HappierClient.Automation> =
        client.get("/v1/automations")["automations"].arr.orEmpty().mapNotNull { automationOf(it.obj) }

    /**
     * Runs without an id are dropped; a missing state reads as queued and a missing scheduledAt as
     * 0, and the list is then sorted by AutomationRunsByScheduledAtDesc.
     */
    suspend fun automationRuns(id: String): List<HappierClient.AutomationRun> =
        client.get("/v1/automations/${enc(id)}/runs")["runs"].arr.orEmpty().mapNotNull { r ->
            HappierClient.AutomationRun(
                id = r["id"].str ?: return@mapNotNull null,
                state = r["state"].str ?: "queued",
                scheduledAt = r["scheduledAt"].long ?: 0L,
                startedAt = r["startedAt"].long,
                finishedAt = r["finishedAt"].long,
                sessionId = r["sessionId"].str,
                errorCode = r["errorCode"].str,
                errorMessage = r["errorMessage"].str,
            )
        }.sortedWith(AutomationRunsByScheduledAtDesc<Unit>())

    /**
     * The run's own session wins over the automation's existing one.
     */
    fun runSession(run: HappierClient.AutomationRun, a: HappierClient.Automation): String? = run.sessionId ?: a.existingSessionId

    suspend fun saveAutomation(
        id: String?, name: String, prompt: String, schedule: HappierClient.Schedule, existingSessionId: String?,
        machineId: String?, directory: String?, agent: String?, enabled: Boolean,
    ): HappierClient.Automation? {
        // Prompt, directory and agent reach the server only inside the sealed template; machineId
        // and existingSessionId are also sent in plain.
        val template = jsonOf("prompt" to prompt, "directory" to directory, "agent" to agent, "machineId" to machineId, "existingSessionId" to existingSessionId)
        // A missing machineId is taken from the existing session's computer when that session is
        // known here.
        val body = jsonOf(
            "name" to name, "schedule" to scheduleJson(schedule), "enabled" to enabled,
            "template" to client.sealAccount(template, AccountScoped.KIND_AUTOMATION_TEMPLATE),
            "machineId" to (machineId ?: existingSessionId?.let { client.sessions.value[it]?.machineId }), "existingSessionId" to existingSessionId,
        )
        // No id creates with POST, an id replaces with PUT; null comes back when the answer holds
        // no automation.
        val r = if (id == null) client.post("/v1/automations", body) else client.put("/v1/automations/${enc(id)}", body)
        return automationOf(r["automation"].obj)
    }

    suspend fun setAutomationEnabled(id: String, on: Boolean) {
        client.post("/v1/automations/${enc(id)}/enabled", jsonOf("enabled" to on))
    }

    suspend fun runAutomationNow(id: String) {
        client.post("/v1/automations/${enc(id)}/run")
    }

    suspend fun deleteAutomation(id: String) {
        client.delete("/v1/automations/${enc(id)}")
    }

    // --- movies ---

    fun linkFilm(item: MovieItem, film: FoundMovie) {
        // The stored copy of the item is preferred, so the film is applied over the latest saved
        // fields.
        movies.saveSoon(MovieLinker.apply(movies.items.value[item.id]?.item ?: item, film))
    }

    // --- usage of the agents' subscriptions, read on each computer ---

    private val _usage = MutableStateFlow<Map<String, ProviderUsage>>(emptyMap())
    /**
     * Readings are keyed "providerId:machineId" when stored, and usageFor looks them up with the
     * session's agent id; errors are keyed by what failed plus ":machineId".
     */
    val usage: StateFlow<Map<String, ProviderUsage>> = _usage
    private val _usageErrors = MutableStateFlow<Map<String, String>>(emptyMap())
    val usageErrors: StateFlow<Map<String, String>> = _usageErrors
    /**
     * Start time of the last reading; volatile so calls on different threads see it.
     */
    @Volatile private var usageAt = 0L

    /** The reading for [s]'s agent on [s]'s computer. */
    fun usageFor(s: SessionInfo): ProviderUsage? {
        // Null when the session has no computer or no agent.
        val machine = s.machineId ?: return null
        return _usage.value["${s.agent?.id ?: return null}:$machine"]
    }

    /** Reads the limits on every computer online, unless the last reading is younger than [maxAgeMs]. */
    suspend fun refreshUsageIfStale(maxAgeMs: Long = 5 * 60_000L) {
        // The stamp is set before probing, so a second call within maxAgeMs returns at once, even
        // while the first is still running or after it failed. With the 5-minute default, a call 4
        // minutes after the last start does nothing.
        if (System.currentTimeMillis() - usageAt < maxAgeMs) return
        usageAt = System.currentTimeMillis()
        // Only active, unrevoked computers are read; the others keep their earlier entries.
        for (m in client.machines.value.values.filter { it.active && !it.revoked }) {
            // A failed probe becomes no readings and a single error under "probe".
            val r = runCatching { probe(m) }.getOrElse { UsageProbe.Result(emptyList(), mapOf("probe" to (it.message ?: "unreachable"))) }
            // Each computer's old readings and errors are replaced, not merged: reading m1 drops
            // every reading whose machineId is m1 and every error key ending in ":m1".
            _usage.value = _usage.value.filterValues { it.machineId != m.id } + r.usage.associateBy { "${it.providerId}:${m.id}" }
            _usageErrors.value = _usageErrors.value.filterKeys { !it.endsWith(":${m.id}") } + r.errors.mapKeys { "${it.key}:${m.id}" }
        }
    }

    /** The node's own reading, or else the probe script run in a shell there. */
    private suspend fun probe(m: MachineInfo): UsageProbe.Result {
        // The node's own reading is tried first; an RPC failure, or an answer parseNode rejects,
        // falls through to the shell.
        runCatching { client.machineRpc(m.id, UsageProbe.AGENT_USAGE, jsonOf(), 30_000) }.getOrNull()
            ?.let { UsageProbe.parseNode(it, m.id, m.host) }?.let { return it }
        // The shell command gets 30 s and the RPC 40 s, so the command times out before the call
        // does.
        val out = client.machineRpc(m.id, "bash", jsonOf("command" to UsageProbe.command, "cwd" to m.homeDir, "timeout" to 30_000), 40_000)
        // Missing stdout parses as empty text.
        return UsageProbe.parse(out["stdout"].str.orEmpty(), m.id, m.host)
    }

    // --- connected accounts of the agents' providers ---

    val accounts = AccountsStore(object : AccountsStore.Api {
        // machineKey is read from the client's credentials each time it is asked for.
        override val machineKey: ByteArray get() = client.creds.machineKey
        override suspend fun refreshProfile() { client.loadProfile() }
        override suspend fun updateSettings(transform: (JsonObject) -> JsonObject) { client.updateAccountSettings(transform) }
        override suspend fun codexDeviceStart(publicKeyB64Url: String) = client.post("/v2/connect/codex/device/start", jsonOf("publicKey" to publicKeyB64Url))
        override suspend fun codexDevicePoll(transactionId: String) = client.post("/v2/connect/codex/device/poll", jsonOf("transactionId" to transactionId))
        override suspend fun putCredential(serviceId: String, profileId: String, body: JsonObject) = client.put(profile(serviceId, profileId) + "/credential", body)
        override suspend fun deleteCredential(serviceId: String, profileId: String, revision: String, cleanupGroups: Boolean) {
            client.delete(profile(serviceId, profileId) + "/credential?revision=${enc(revision)}&cleanupGroups=$cleanupGroups")
        }
        // A missing group reads as JsonNull; any other HTTP error is rethrown.
        override suspend fun group(serviceId: String, groupId: String): JsonElement = try {
            client.get(groupPath(serviceId, groupId))["group"] ?: JsonNull
        } catch (e: HttpException) {
            if (!e.isNotFound()) throw e
            JsonNull
        }
        override suspend fun createGroup(serviceId: String, body: JsonObject) = client.post("/v2/connect/${enc(serviceId)}/groups", body)
        override suspend fun patchGroup(serviceId: String, groupId: String, body: JsonObject) = patch(groupPath(serviceId, groupId), body)
        override suspend fun addMember(serviceId: String, groupId: String, body: JsonObject) = client.post(groupPath(serviceId, groupId) + "/members", body)
        override suspend fun patchMember(serviceId: String, groupId: String, profileId: String, body: JsonObject) =
            patch(groupPath(serviceId, groupId) + "/members/" + enc(profileId), body)
        // A missing profile reads as null usage. The reading is opened with the provider-usage
        // kind, and its record id falls back to "serviceId/profileId".
        override suspend fun usage(serviceId: String, profileId: String, agentId: String): ProviderUsage? = try {
            val r = client.get(profile(serviceId, profileId) + "/usage?agent=" + enc(agentId))
            r["usage"].str?.let { client.openAccount(it, AccountScoped.KIND_PROVIDER_USAGE) }
                ?.let { ProviderUsage.parse(r["recordId"].str ?: "$serviceId/$profileId", it, r["meta"]) }
        } catch (e: HttpException) {
            if (!e.isNotFound()) throw e
            null
        }
        // The switch runs as an RPC on the chat's computer, with no explicit timeout.
        override suspend fun switchChat(machineId: String, sessionId: String, agentId: String, bindings: JsonObject) =
            client.machineRpc(machineId, SWITCH_RPC, jsonOf("sessionId" to sessionId, "agentId" to agentId, "bindings" to bindings))
    }, client._profileRaw, client._settings, client.scope)

    /**
     * Both ids are URL-encoded, so an id containing '/' stays one path segment.
     */
    private fun profile(serviceId: String, profileId: String) = "/v2/connect/${enc(serviceId)}/profiles/${enc(profileId)}"
    private fun groupPath(serviceId: String, groupId: String) = "/v2/connect/${enc(serviceId)}/groups/${enc(groupId)}"

    // --- bug reports, push check ---

    suspend fun sendBugReport(form: JsonObject, parts: List<BugReports.Part>, device: String, progress: (Long, Long) -> Unit): BugReports.Sent =
        BugReports.send(BugReports.receiverFor(client.serverUrl), form, parts, BugReportTransport(client, device), UUID.randomUUID().toString(), progress)

    /**
     * A non-object answer becomes an empty object.
     */
    suspend fun pushTest(nonce: String, token: String?): JsonObject =
        client.post("/v1/zenmerex/push/test", jsonOf("nonce" to nonce, "token" to token)).obj ?: JsonObject(emptyMap())

    /**
     * Form encoding: a space becomes '+'.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * RPC method names sent to assistants' computers.
     */
    companion object {
        /** Tells an assistant's computer what it earned with the account: `{assistant, earned}`. */
        const val ACHIEVEMENTS_RPC = "zenmerex.achievements.earned"
        /** Switches a running chat's agent to other account bindings: `{sessionId, agentId, bindings}`. */
        const val SWITCH_RPC = "zenmerex.accounts.switch"
    }
}
