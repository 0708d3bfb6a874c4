package com.zenmerex.app.core.sync

import com.zenmerex.app.core.auth.Credentials
import com.zenmerex.app.core.crypto.AccountKeys
import com.zenmerex.app.core.crypto.AccountScoped
import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.ContentCipher
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.core.kv.KvMutation
import com.zenmerex.app.core.kv.KvWrite
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.PendingItem
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.Reactions
import com.zenmerex.app.core.model.ScheduledItem
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.int
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.net.ConnState
import com.zenmerex.app.core.net.Http
import com.zenmerex.app.core.net.HttpException
import com.zenmerex.app.core.net.SocketClient
import com.zenmerex.app.core.people.MessageChanges
import com.zenmerex.app.core.people.People
import java.io.File
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive


/** Name of the field that carries the local proof. */
const val LOCAL_PROOF_FIELD = "zenmerexLocalProof"

/**
 * True only for HTTP status 404, Not Found.
 */
internal fun HttpException.isNotFound(): Boolean = code == 404

/**
 * The program's link to its account server: REST with the account's token, live `update` events
 * over socket.io, and the account's data as flows. Content (settings, chat metadata and agent
 * state, messages) is sealed here with the account's keys; the server sees opaque values. A
 * client whose server is a `.invalid` host is a preview: it never connects and shows what the
 * `seedPreview*` calls give it. Wire shapes: `stubs/server/README.md`.
 */
class HappierClient(val creds: Credentials, val cacheDir: File? = null) {
    val serverUrl: String get() = creds.serverUrl
    val token: String get() = creds.token

    @get:JvmName("previewFlag")
    val isPreview: Boolean = runCatching { java.net.URI(creds.serverUrl).host.orEmpty() }.getOrDefault("").endsWith(".invalid")

    fun isPreview(): Boolean = isPreview

    /** The client's own coroutines; cancelled by [stop]. */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val socket: SocketClient by lazy { SocketClient(serverUrl, token, Http.client) }
    private val previewConnection = MutableStateFlow(ConnState.Connected)
    val connection: StateFlow<ConnState> get() = if (isPreview) previewConnection else socket.state

    internal val keys = AccountKeys(creds.machineKey)
    private var optionsOf: () -> ClientOptions = { ClientOptions() }
    private var legacyInbox: () -> String? = { null }

    // --- primitives for every part: HTTP with the token, socket, sealing ---

    internal suspend fun get(path: String): JsonElement = request("GET", path, null)
    internal suspend fun post(path: String, body: JsonElement? = null): JsonElement = request("POST", path, body)
    internal suspend fun put(path: String, body: JsonElement? = null): JsonElement = request("PUT", path, body)
    internal suspend fun delete(path: String): JsonElement = request("DELETE", path, null)

    private suspend fun request(method: String, path: String, body: JsonElement?): JsonElement {
        check(!isPreview) { "a preview has no server" }
        return Http.request(method, serverUrl + path, token, body)
    }

    /** An acknowledged socket call; a reply `{error, errorCode}` throws [RpcException]. */
    internal suspend fun emitWithAck(event: String, payload: JsonElement, timeoutMs: Long = 30_000): JsonElement {
        val reply = socket.emitWithAck(event, payload, timeoutMs) ?: JsonNull
        reply["error"].str?.let { throw RpcException(it, reply["errorCode"].str) }
        return reply
    }

    internal fun emit(event: String, payload: JsonElement) = socket.emit(event, payload)

    private val updateHandlers = ConcurrentHashMap<String, MutableList<suspend (JsonObject) -> Unit>>()

    /** Runs [handler] with the body of every `update` whose `t` is [type]. */
    internal fun onUpdate(type: String, handler: suspend (JsonObject) -> Unit) {
        updateHandlers.getOrPut(type) { java.util.concurrent.CopyOnWriteArrayList() }.add(handler)
    }

    internal fun sealAccount(value: JsonElement, kind: Int): String = AccountScoped.seal(value, creds.machineKey, kind)
    internal fun openAccount(b64: String, kind: Int): JsonElement? = AccountScoped.open(b64, creds.machineKey, kind)

    /** The cipher of a chat's content; throws [ChatKeyNotReadyException] while its key is unknown. */
    internal fun cipherOf(sessionId: String): ContentCipher =
        _sessions.value[sessionId]?.cipher ?: throw ChatKeyNotReadyException(sessionId)

    internal fun seal(sessionId: String, value: JsonElement): String = cipherOf(sessionId).encrypt(value)
    internal fun open(sessionId: String, b64: String): JsonElement? = _sessions.value[sessionId]?.cipher?.decrypt(b64)

    /** Makes (or, for a known [tag], finds) a chat with a fresh data key sealed to the account. */
    internal suspend fun createSession(tag: String, metadata: JsonObject, agentState: JsonObject? = null): SessionInfo {
        val dataKey = Crypto.randomBytes(32)
        val cipher = ContentCipher.Aes(dataKey)
        val answer = post("/v1/sessions", jsonOf(
            "tag" to tag,
            "metadata" to cipher.encrypt(metadata),
            "agentState" to agentState?.let(cipher::encrypt),
            "dataEncryptionKey" to keys.sealDataKey(dataKey),
        ))
        return remember(answer["session"].obj) ?: error("no session in the answer")
    }

    // --- lifecycle ---

    /** Connects and loads the account; the socket's reconnects refresh it. */
    fun start() {
        if (isPreview) return
        scope.launch { socket.updates.collect { u -> u["body"].obj?.let { runCatching { handle(it) } } } }
        scope.launch { socket.reconnects.collect(ReconnectCollector(Ref.BooleanRef().apply { element = true }, this@HappierClient, this)) }
        _initialLoad.value = scope.launch {
            runCatching { refreshAll() }
            runCatching { inbox.importLegacy(legacyInbox(), _sessions.value.keys) }
            _initialLoad.value = null
        }
        socket.connect()
    }

    fun stop() {
        for (sid in _transcripts.keys) saveTranscript(sid)
        if (!isPreview) runCatching { socket.disconnect() }
        scope.cancel()
    }

    fun setOptions(options: () -> ClientOptions) { optionsOf = options }
    internal fun options(): ClientOptions = optionsOf()
    fun setLegacyInbox(json: () -> String?) { legacyInbox = json }

    /** Waits (up to 30 s) until the chat [storeId] is known with its key, then calls [onReady]. */
    suspend fun awaitReady(storeId: String, onReady: (String) -> Unit) {
        val ready = withTimeoutOrNull(30_000) {
            while (_sessions.value[storeId]?.cipher == null) {
                if (!isPreview) runCatching { refreshSession(storeId) }
                if (_sessions.value[storeId]?.cipher == null) delay(1_000)
            }
            true
        }
        if (ready != true) throw ChatKeyNotReadyException(storeId)
        onReady(storeId)
    }

    /** Loads everything the account shows: features, settings, profile, chats, changes, inbox. */
    suspend fun refreshAll() {
        if (isPreview) return
        runCatching { _features.value = get("/v1/features") }
        loadSettings()
        loadProfile()
        val epoch = socket.connection
        refreshSessions()
        liveWorkNotices.baseline(epoch, _sessions.value.values)
        runCatching { messageChanges.sync() }
        runCatching { inbox.load() }
        for (sid in holds.keys) runCatching { loadNewer(sid, null) }
    }

    private suspend fun handle(body: JsonObject) {
        when (body["t"].str) {
            "new-session", "update-session" -> {
                val s = remember(body["session"].obj)
                if (s != null && body["t"].str == "new-session") liveWorkNotices.snapshot(socket.connection, s)
                if (s != null && body["pendingVersion"] != null && _pending.containsKey(s.id)) refreshPending(s.id)
                if (s != null && body["scheduled"] != null && _scheduled.containsKey(s.id)) refreshScheduled(s.id)
            }
            "delete-session" -> body["id"].str?.let { sid -> _sessions.update { it - sid } }
            "new-message" -> {
                val sid = body["sid"].str ?: return
                val row = body["message"].obj ?: return
                val seq = row["seq"].long ?: 0L
                val synced = _transcripts[sid]?.value?.takeIf { it.loaded }?.syncedSeq
                if (_transcripts.containsKey(sid)) decryptRow(sid, row, true)
                if (synced != null && seq > synced + 1) mendHole(sid, synced + 1 until seq)
                val s = _sessions.value[sid]
                val m = if (s != null && onWorkNotice != null) decryptRow(sid, row, false) else null
                if (s != null && m != null) liveWorkNotices.message(socket.connection, s, m, System.currentTimeMillis())?.let { n -> onWorkNotice?.invoke(n) }
                People.deleted(_settings.value)[sid]?.takeIf { it.hidden }?.let { d -> scope.launch { runCatching { chatRevival.hasNewMessage(sid, d.upTo) } } }
            }
            "message-changes" -> {
                val changes = body["changes"].arr.orEmpty().mapNotNull { MessageChanges.parseChange(it) }
                messageChanges.apply(changes)
                for (c in changes) applyToTranscript(c)
            }
            "update-account" -> {
                body["settings"].obj?.let { s -> applySettings(s["value"].str, s["version"].long ?: settingsVersion) }
                onUpdateSync(body)
            }
            "inbox" -> inbox.applyRemote(body["items"].arr.orEmpty().mapNotNull { it.obj }, body["removed"].arr.orEmpty().mapNotNull { it.str })
        }
        body["t"].str?.let { t -> updateHandlers[t]?.forEach { h -> runCatching { h(body) } } }
    }

    // --- account, profile, settings, kv ---

    private val _features = MutableStateFlow<JsonElement?>(null)
    val features: StateFlow<JsonElement?> = _features

    /** The profile as the server gives it; [me] is read from it. */
    internal val _profileRaw = MutableStateFlow<JsonElement?>(null)
    internal val _me: StateFlow<People.Profile?> =
        _profileRaw.map { People.parseProfile(it) }.stateIn(scope, SharingStarted.Eagerly, null)
    val me: StateFlow<People.Profile?> get() = _me

    internal val _settings = MutableStateFlow<JsonObject?>(null)
    val accountSettings: StateFlow<JsonObject?> = _settings
    val settings: StateFlow<JsonObject?> get() = _settings
    private var settingsVersion = 0L

    /** Null while the first load runs (its job), then null again once it is done. */
    internal val _initialLoad = MutableStateFlow<Job?>(null)

    suspend fun loadProfile(): People.Profile? {
        if (!isPreview) _profileRaw.value = get("/v1/account/profile")
        return People.parseProfile(_profileRaw.value)
    }

    suspend fun setName(name: String) { _profileRaw.value = post("/v1/account/profile", jsonOf("firstName" to name, "lastName" to null)) }

    suspend fun setUsername(username: String) { _profileRaw.value = post("/v1/account/username", jsonOf("username" to username)) }

    suspend fun setAvatar(image: ByteArray) {
        _profileRaw.value = post("/v1/account/avatar", jsonOf("data" to B64.enc(image), "mime" to "image/jpeg"))
    }

    suspend fun removeAvatar() { _profileRaw.value = post("/v1/account/avatar", jsonOf()) }

    suspend fun deleteAccount() {
        delete("/v1/account")
        stop()
    }

    /** Reads the sealed settings and their version from the server. */
    suspend fun loadSettings(): JsonObject? {
        if (isPreview) return _settings.value
        val r = get("/v1/account/settings")
        applySettings(r["settings"].str, r["settingsVersion"].long ?: 0L)
        return _settings.value
    }

    suspend fun fetchAccountSettings(): JsonObject? = loadSettings()

    private fun applySettings(sealed: String?, version: Long) {
        synchronized(this) {
            if (version < settingsVersion) return
            settingsVersion = version
            _settings.value = sealed?.let { openAccount(it, AccountScoped.KIND_ACCOUNT_SETTINGS) }.obj ?: JsonObject(emptyMap())
        }
    }

    /** The answer of one settings write: [ok] is false when another write came first. */
    data class SettingsWrite(val ok: Boolean, val settings: JsonObject?)

    /** One write of [change] applied to the settings as last read; a stale version is not retried. */
    suspend fun patchAccountSettings(change: (JsonObject) -> JsonObject): SettingsWrite {
        val (base, version) = synchronized(this) { (_settings.value ?: JsonObject(emptyMap())) to settingsVersion }
        val next = change(base)
        if (isPreview) {
            _settings.value = next
            return SettingsWrite(true, next)
        }
        val sealed = sealAccount(next, AccountScoped.KIND_ACCOUNT_SETTINGS)
        return try {
            val r = post("/v1/account/settings", jsonOf("settings" to sealed, "expectedVersion" to version))
            applySettings(sealed, r["version"].long ?: version + 1)
            SettingsWrite(true, _settings.value)
        } catch (e: HttpException) {
            if (e.code != 409) throw e
            val current = runCatching { HJson.parseToJsonElement(e.body) }.getOrNull()
            applySettings(current["currentSettings"].str, current["currentVersion"].long ?: version)
            SettingsWrite(false, _settings.value)
        }
    }

    /** Applies [change] to the current settings, again on the newer ones when another write came first. */
    suspend fun updateAccountSettings(change: (JsonObject) -> JsonObject): JsonObject {
        repeat(5) {
            val w = patchAccountSettings(change)
            if (w.ok) return w.settings ?: JsonObject(emptyMap())
        }
        error("the settings kept changing; not saved")
    }

    /** A kv value and its version; (null, -1) when the key has none. */
    suspend fun kvGet(key: String): Pair<String?, Long> = try {
        val r = get("/v1/kv/" + URLEncoder.encode(key, "UTF-8"))
        r["value"].str to (r["version"].long ?: -1L)
    } catch (e: HttpException) {
        if (!e.isNotFound()) throw e
        null to -1L
    }

    /** Writes a kv value expected at [expectedVersion] (-1: new); returns the new version, throws on a conflict. */
    suspend fun kvSet(key: String, valueB64: String, expectedVersion: Long): Long =
        when (val w = HappierAccountKv(this).mutate(listOf(KvMutation(key, valueB64, expectedVersion)))) {
            is KvWrite.Written -> w.versions[key] ?: error("no version for $key")
            is KvWrite.Conflict -> throw IllegalStateException("kv $key is at version ${w.current.firstOrNull()?.version}, not $expectedVersion")
        }

    // --- chats ---

    internal val _sessions = MutableStateFlow<Map<String, SessionInfo>>(emptyMap())
    val sessions: StateFlow<Map<String, SessionInfo>> = _sessions
    private val _sessionsLoaded = MutableStateFlow(false)
    val sessionsLoaded: StateFlow<Boolean> = _sessionsLoaded
    private val _sessionsRefreshes = MutableStateFlow(0)
    /** Goes up by one with each whole reload of the chat list. */
    val sessionsRefreshes: StateFlow<Int> = _sessionsRefreshes
    val unreadCounter = UnreadCounter()
    val autoArchive = AutoArchive(this)
    val messageChanges = MessageChanges { after -> fetchMessageChangesPage(after) }

    /** Pinned chats, id -> when pinned (epoch ms), kept in the account settings. */
    val pins: StateFlow<Map<String, Double>> = _settings.map { s ->
        s?.get(PINS_KEY).obj.orEmpty().mapNotNull { (k, v) -> (v as? JsonPrimitive)?.content?.toDoubleOrNull()?.let { k to it } }.toMap()
    }.stateIn(scope, SharingStarted.Eagerly, emptyMap())

    init {
        scope.launch { _sessions.collect { unreadCounter.update(it.values) } }
    }

    /** Opens a chat as the server lists it and keeps it in [sessions]. */
    private fun remember(o: JsonObject?): SessionInfo? {
        val s = sessionOf(o ?: return null) ?: return null
        _sessions.update { it + (s.id to s) }
        return s
    }

    private fun sessionOf(o: JsonObject): SessionInfo? {
        val id = o["id"].str ?: return null
        val envelope = o["dataEncryptionKey"].str
        val cipher = keys.cipherFor(envelope)
        return SessionInfo(
            id = id,
            seq = o["seq"].long ?: 0L,
            active = o["active"].bool == true,
            activeAt = o["activeAt"].long ?: 0L,
            createdAt = o["createdAt"].long ?: 0L,
            updatedAt = o["updatedAt"].long ?: 0L,
            deletedAt = null,
            pendingSettled = true,
            metadata = o["metadata"].str?.let { cipher?.decrypt(it) }.obj,
            metadataVersion = o["metadataVersion"].long ?: 0L,
            agentState = o["agentState"].str?.let { cipher?.decrypt(it) }.obj,
            runtimeIssue = o["agentState"].str?.let { cipher?.decrypt(it) }["runtimeIssue"].obj,
            agentStateVersion = o["agentStateVersion"].long ?: 0L,
            encrypted = envelope,
            encryptionMode = "e2ee",
            pendingCount = o["pendingCount"].int ?: 0,
            pendingVersion = o["pendingVersion"].long,
            runState = o["runState"].str,
            detectedRunState = o["latestTurnStatus"].str,
            peerVersion = 0L,
            lastViewedSessionSeq = o["lastViewedSessionSeq"].long,
            archivedAt = o["archivedAt"].long,
            accessLevel = o["accessLevel"].str,
            latestTurnStatusObservedAt = o["latestTurnStatusObservedAt"].long,
            latestTurnId = o["latestTurnId"].str,
            pendingBlockedCount = o["pendingBlockedCount"].int ?: 0,
            peerReadCursors = o["peerReadCursors"].obj?.mapNotNull { (k, v) -> v.long?.let { k to it } }?.toMap(),
            cipher = cipher,
        )
    }

    private suspend fun refreshSessions() {
        val list = get("/v1/sessions")["sessions"].arr.orEmpty().mapNotNull { it.obj?.let(::sessionOf) }
        _sessions.update { old -> old.filterValues { it.archivedAt != null } + list.associateBy { it.id } }
        _sessionsLoaded.value = true
        _sessionsRefreshes.update { it + 1 }
    }

    /** Reads one chat again; null when the server no longer has it. */
    suspend fun refreshSession(sid: String): SessionInfo? {
        if (isPreview) return _sessions.value[sid]
        return try {
            remember(get("/v1/sessions/$sid")["session"].obj)
        } catch (e: HttpException) {
            if (!e.isNotFound()) throw e
            _sessions.update { it - sid }
            null
        }
    }

    suspend fun archive(id: String, refreshAfter: Boolean = true, unarchive: Boolean = false) {
        remember(post("/v1/sessions/$id/archive", jsonOf("archived" to !unarchive))["session"].obj)
        if (refreshAfter) refreshSessions()
    }

    /** One page of archived chats into [sessions]. */
    suspend fun loadArchivedPage(cursor: String?, limit: Int): ArchivePage {
        val r = get("/v1/sessions/archived?limit=$limit" + (cursor?.let { "&cursor=" + URLEncoder.encode(it, "UTF-8") } ?: ""))
        r["sessions"].arr.orEmpty().forEach { remember(it.obj) }
        val next = r["nextCursor"].str
        return ArchivePage(next != null, next)
    }

    /** Applies [change] to the chat's metadata, again on the newer one when another write came first. */
    suspend fun updateMetadata(id: String, change: (JsonObject) -> JsonObject) {
        repeat(5) {
            val s = _sessions.value[id] ?: refreshSession(id) ?: error("no chat $id")
            val next = change(s.metadata ?: JsonObject(emptyMap()))
            if (isPreview) {
                _sessions.update { it + (id to s.copy(metadata = next)) }
                return
            }
            try {
                val r = post("/v1/sessions/$id/metadata", jsonOf("metadata" to seal(id, next), "expectedVersion" to s.metadataVersion))
                _sessions.update { it + (id to s.copy(metadata = next, metadataVersion = r["version"].long ?: s.metadataVersion + 1)) }
                return
            } catch (e: HttpException) {
                if (e.code != 409) throw e
                refreshSession(id)
            }
        }
        error("the chat kept changing; not saved")
    }

    suspend fun rename(id: String, title: String) = updateMetadata(id) { m ->
        JsonObject(m + ("name" to JsonPrimitive(title)) + ("summary" to jsonOf("text" to title, "updatedAt" to System.currentTimeMillis())))
    }

    suspend fun setPinned(id: String, pinned: Boolean) {
        updateAccountSettings { s ->
            val now = s[PINS_KEY].obj.orEmpty()
            val next = if (pinned) now + (id to JsonPrimitive(System.currentTimeMillis().toDouble())) else now - id
            JsonObject(s + (PINS_KEY to JsonObject(next)))
        }
    }

    /** Replaces the pinned chats with [pins] (id -> when pinned, epoch ms). */
    suspend fun updateSessionPins(pins: Map<String, Double>) {
        updateAccountSettings { s -> JsonObject(s + (PINS_KEY to JsonObject(pins.mapValues { JsonPrimitive(it.value) }))) }
    }

    /** Deletes the chat and its messages on the server. */
    suspend fun deleteSession(id: String) {
        delete("/v1/sessions/$id")
        _sessions.update { it - id }
    }

    /** Marks the chat read through its last message, or unread (its last message not seen). */
    suspend fun setReadState(id: String, read: Boolean) {
        remember(post("/v1/sessions/$id/read", if (read) jsonOf() else jsonOf("unread" to true))["session"].obj)
    }

    suspend fun markRead(id: String, seq: Long) {
        remember(post("/v1/sessions/$id/read", jsonOf("seq" to seq))["session"].obj)
    }

    // --- messages ---

    private val _transcripts = ConcurrentHashMap<String, MutableStateFlow<Transcript>>()
    internal val transcripts: Map<String, StateFlow<Transcript>> get() = _transcripts
    /** The sealed rows behind each transcript, as the cache keeps them. */
    private val sealedRows = ConcurrentHashMap<String, MutableMap<String, JsonObject>>()
    /** Open holds per chat ([openSession]/[closeSession]). */
    private val holds = ConcurrentHashMap<String, Int>()
    /** What each reader scrolled back to: token -> (chat, seen range). */
    private val readers = ConcurrentHashMap<Any, Pair<String, LongRange?>>()

    private fun flowOf(sid: String) = _transcripts.getOrPut(sid) { MutableStateFlow(Transcript()) }

    fun transcript(sid: String): StateFlow<Transcript> = flowOf(sid)

    /**
     * Keeps [id]'s transcript live: shows its cached rows, then the latest ones from the server.
     * Without an id it only holds a scope that [closeSession] releases.
     */
    fun openSession(id: String? = null, quiet: Boolean = false): Result<String> {
        if (!isPreview && creds.token.isBlank()) return Result.failure(IllegalStateException("not signed in"))
        val key = id ?: ("scope-" + UUID.randomUUID())
        if (holds.merge(key, 1, Int::plus) == 1 && id != null && !isPreview) {
            if (flowOf(id).value.rows.isEmpty()) readCachedTranscript(id)
            scope.launch {
                runCatching { if (flowOf(id).value.loaded) loadNewer(id, null) else loadLatest(id) }
                    .onFailure { e -> if (!quiet) flowOf(id).update { it.copy(error = e.message) } }
            }
        }
        return Result.success(key)
    }

    fun closeSession(id: String, quiet: Boolean = false) {
        val left = holds.computeIfPresent(id) { _, n -> if (n > 1) n - 1 else null }
        if (left == null && !quiet && _transcripts.containsKey(id)) saveTranscript(id)
    }

    /** Opens a sealed row; [merge] folds it into the live transcript, [cache] also keeps it on disk. */
    fun decryptRow(sessionId: String, row: JsonObject, merge: Boolean, cache: Boolean = merge): RawMessage? {
        val id = row["id"].str ?: return null
        val body = row["content"].str?.let { open(sessionId, it) }.obj ?: return null
        val m = RawMessage(
            id = id,
            seq = row["seq"].long ?: return null,
            localId = row["localId"].str,
            role = body["role"].str,
            createdAt = row["createdAt"].long ?: 0L,
            updatedAt = row["updatedAt"].long ?: 0L,
            body = body,
            rowRevision = row["rowRevision"].long,
        )
        if (merge) {
            sealedRows.getOrPut(sessionId) { ConcurrentHashMap() }[id] = row
            flowOf(sessionId).update { it.merged(listOf(m)).copy(syncedSeq = maxOf(it.syncedSeq, m.seq)) }
            trim(sessionId, ReadingWindows.Grew.Newer)
            if (cache) saveTranscriptSoon(sessionId)
        }
        return m
    }

    /** A page of sealed rows, as [decryptRow] takes them. */
    data class HistoryPage(val rows: List<JsonObject>, val hasMore: Boolean)

    /** Rows before [before] (or after [after], or the latest); [live] asks the server, else the cache. */
    suspend fun historyPage(sessionId: String, before: Long?, after: Long?, limit: Int, live: Boolean): HistoryPage {
        if (!live || isPreview) {
            val rows = sealedRows[sessionId].orEmpty().values.sortedBy { it["seq"].long ?: 0L }
                .filter { r -> val s = r["seq"].long ?: 0L; (before == null || s < before) && (after == null || s > after) }
            return HistoryPage(if (after != null) rows.take(limit) else rows.takeLast(limit), rows.size > limit)
        }
        val q = when {
            after != null -> "after=$after"
            before != null -> "before=$before"
            else -> "latest=1"
        }
        val r = get("/v1/sessions/$sessionId/messages?$q&limit=$limit")
        return HistoryPage(r["messages"].arr.orEmpty().mapNotNull { it.obj }, r["hasMore"].bool == true)
    }

    /** Opened rows after [after] (or before [before], or the latest), oldest first, and whether more are there. */
    suspend fun fetchRows(id: String, after: Long? = null, before: Long? = null, limit: Int = 100): Pair<List<RawMessage>, Boolean> {
        if (isPreview) {
            val rows = flowOf(id).value.rows.values.sortedBy { it.seq }
                .filter { (after == null || it.seq > after) && (before == null || it.seq < before) }
            return (if (after != null) rows.take(limit) else rows.takeLast(limit)) to (rows.size > limit)
        }
        val p = historyPage(id, before, after, limit, true)
        return p.rows.mapNotNull { decryptRow(id, it, false) }.sortedBy { it.seq } to p.hasMore
    }

    suspend fun fetchLatestRows(id: String, limit: Int): List<RawMessage> = fetchRows(id, null, null, limit).first

    /** Every row of a chat, oldest first, and whether that is the whole chat (at most 20 000 rows). */
    suspend fun exportRows(id: String): Pair<List<RawMessage>, Boolean> {
        val all = ArrayList<RawMessage>()
        var after = 0L
        repeat(40) {
            val (rows, more) = fetchRows(id, after, null, 500)
            all += rows
            if (!more || rows.isEmpty()) return all to true
            after = rows.last().seq
        }
        return all to false
    }

    /** The latest page into the transcript. */
    internal suspend fun loadLatest(sessionId: String) {
        flowOf(sessionId).update { it.copy(loading = true) }
        try {
            val p = historyPage(sessionId, null, null, PAGE, true)
            p.rows.forEach { decryptRow(sessionId, it, true, false) }
            flowOf(sessionId).update { it.copy(loaded = true, loading = false, error = null, hasMoreOlder = p.hasMore, refreshes = it.refreshes + 1) }
            saveTranscriptSoon(sessionId)
        } finally {
            flowOf(sessionId).update { it.copy(loading = false) }
        }
    }

    /** The page before the oldest loaded row, into [reader]'s window when it has one. */
    suspend fun loadOlder(id: String, reader: Any? = null) {
        val t = flowOf(id).value
        val w = t.window?.takeIf { it.owner == reader }
        if (!t.loaded && w == null) return loadLatest(id)
        val from = w?.minSeq ?: t.minSeq
        if (from <= 1L) return
        val p = historyPage(id, from, null, PAGE, true)
        val rows = p.rows.mapNotNull { decryptRow(id, it, false) }
        flowOf(id).update { cur ->
            val cw = cur.window
            if (w != null && cw != null && cw.owner == reader) cur.copy(window = cw.merged(rows).copy(hasMoreOlder = p.hasMore))
            else cur.merged(rows).copy(hasMoreOlder = p.hasMore)
        }
        if (w == null) p.rows.forEach { r -> r["id"].str?.let { sealedRows.getOrPut(id) { ConcurrentHashMap() }[it] = r } }
        trim(id, ReadingWindows.Grew.Older)
    }

    /** The rows after the newest loaded one; a window that reaches the newest rows joins the transcript. */
    suspend fun loadNewer(id: String, reader: Any?) {
        val t = flowOf(id).value
        val w = t.window?.takeIf { it.owner == reader }
        val from = w?.maxSeq ?: t.maxSeq
        val p = historyPage(id, null, from, PAGE, true)
        if (w == null) {
            p.rows.forEach { decryptRow(id, it, true) }
            return
        }
        val rows = p.rows.mapNotNull { decryptRow(id, it, false) }
        flowOf(id).update { cur ->
            val cw = cur.window?.takeIf { it.owner == reader } ?: return@update cur
            val grown = cw.merged(rows)
            if (p.hasMore) cur.copy(window = grown) else cur.copy(window = null).merged(grown.rows.values)
        }
    }

    /** Drops [reader]'s window: the transcript shows its live rows again. */
    fun leaveWindow(id: String, reader: Any?) {
        flowOf(id).update { t -> if (t.window?.owner == reader) t.copy(window = null) else t }
    }

    /** [token]'s reader is back in [chat] at [range] (null chat: it left); trims keep what it sees. */
    fun readingOlder(token: Any?, chat: String?, range: LongRange? = null, scrolling: Boolean = false) {
        val key = token ?: return
        if (chat == null) {
            val was = readers.remove(key)
            was?.first?.let { trim(it, ReadingWindows.Grew.Newer) }
        } else {
            readers[key] = chat to range
            if (!scrolling) trim(chat, ReadingWindows.Grew.Older)
        }
    }

    /** Evicts rows past the limits, keeping what the readers of the chat see (or the newest rows). */
    private fun trim(sid: String, grew: ReadingWindows.Grew) {
        flowOf(sid).update { t ->
            val sorted = t.rows.values.sortedBy { it.seq }
            if (sorted.isEmpty()) return@update t
            val seen = readers.values.filter { it.first == sid }.mapNotNull { it.second }
                .reduceOrNull { a, b -> minOf(a.first, b.first)..maxOf(a.last, b.last) }
                ?: (sorted.last().seq..sorted.last().seq)
            val rows = sorted.map { ReadingWindows.Row(it.seq, it.body?.toString()?.length ?: 0) }
            val keep = ReadingWindows.keep(rows, seen, if (seen.last >= sorted.last().seq) ReadingWindows.Grew.Newer else grew) ?: return@update t
            val kept = sorted.subList(keep.first, keep.last + 1)
            t.copy(rows = kept.associateBy { it.id }, hasMoreOlder = t.hasMoreOlder || keep.first > 0)
        }
    }

    private fun readCachedTranscript(sid: String) {
        val rows = readCache("transcripts/$sid.json").arr ?: return
        rows.forEach { r -> r.obj?.let { decryptRow(sid, it, true, false) } }
    }

    private val saving = ConcurrentHashMap<String, Job>()

    private fun saveTranscriptSoon(sid: String) {
        if (cacheDir == null) return
        saving.computeIfAbsent(sid) { scope.launch { delay(1_000); saving.remove(sid); saveTranscript(sid) } }
    }

    private fun saveTranscript(sid: String) {
        val rows = sealedRows[sid]?.values?.sortedBy { it["seq"].long ?: 0L } ?: return
        writeCache("transcripts/$sid.json", JsonArray(rows.takeLast(CACHED_ROWS)))
    }

    /** A JSON value kept under [cacheDir]; null when missing or unreadable. */
    fun readCache(id: String): JsonElement? {
        val f = File(cacheDir ?: return null, id)
        return runCatching { HJson.parseToJsonElement(f.readText()) }.getOrNull()
    }

    fun writeCache(id: String, data: JsonElement): Boolean {
        val f = File(cacheDir ?: return false, id)
        return runCatching {
            f.parentFile.mkdirs()
            val tmp = File(f.parentFile, f.name + ".tmp")
            tmp.writeText(HJson.encodeToString(JsonElement.serializer(), data))
            tmp.renameTo(f) || run { f.delete(); tmp.renameTo(f) }
        }.getOrDefault(false)
    }

    private fun messageBody(text: String, displayText: String?, meta: Map<String, JsonElement>): JsonObject = jsonOf(
        "role" to "user",
        "content" to jsonOf("type" to "text", "text" to text),
        "meta" to JsonObject(buildMap {
            put("sentFrom", JsonPrimitive("desktop"))
            displayText?.let { put("displayText", JsonPrimitive(it)) }
            putAll(meta)
        }),
    )

    private suspend fun postMessage(sid: String, localId: String, body: JsonObject): RawMessage? {
        val r = post("/v1/sessions/$sid/messages", jsonOf("localId" to localId, "content" to seal(sid, body)))
        return r["message"].obj?.let { decryptRow(sid, it, _transcripts.containsKey(sid)) }
    }

    /** Sends a text message straight into the chat. */
    suspend fun sendMessage(sessionId: String, text: String): RawMessage? =
        postMessage(sessionId, UUID.randomUUID().toString(), messageBody(text, null, emptyMap()))

    /** Sends (or, with a null emoji, takes back) a reaction to [target]. */
    suspend fun react(sid: String, target: Reactions.Target, emoji: String?): RawMessage? {
        val localId = UUID.randomUUID().toString()
        return postMessage(sid, localId, Reactions.record(emoji, target, Reactions.USER, _me.value?.name, localId))
    }

    /** Adds a hit to [results] for each row whose text holds every term (terms in lower case). */
    internal fun matchRows(sid: String, rows: Collection<RawMessage>, terms: List<String>, results: MutableList<SearchHit>) {
        for (r in rows) {
            val text = r.body["content"]["text"].str ?: continue
            val low = text.lowercase()
            if (terms.all { it in low }) {
                val at = low.indexOf(terms.first())
                val from = (at - 40).coerceAtLeast(0)
                results += SearchHit(sid, r.id, r.seq, text.substring(from, (at + 120).coerceAtMost(text.length)).trim(), r.createdAt)
            }
        }
    }

    data class SearchHit(val sessionId: String, val id: String, val seq: Long, val snippet: String, val at: Long)

    /** A message to act on: its server id, local id and place. */
    data class MessageRef(val id: String, val localId: String?, val seq: Long)

    // --- message changes and the chat's trash ---

    private fun applyToTranscript(c: MessageChanges.Change) {
        when (c.kind) {
            "removed", "purged" -> {
                sealedRows[c.sessionId]?.keys?.removeAll(c.ids.toSet())
                _transcripts[c.sessionId]?.update { t -> t.copy(rows = t.rows.filterValues { it.id !in c.ids && it.localId !in c.localIds }) }
            }
            "restored", "edited" -> if (holds.containsKey(c.sessionId)) scope.launch { runCatching { loadLatest(c.sessionId) } }
        }
    }

    /** Whether the server has the edit: its row is at [context]'s revision or later. */
    internal suspend fun readEdited(context: MessageChanges.Edited): Boolean {
        val known = flowOf(context.sessionId).value.rows[context.messageId]
        val row = known ?: fetchLatestRows(context.sessionId, 500).firstOrNull { it.id == context.messageId } ?: return false
        return (row.rowRevision ?: 0L) >= context.rowRevision
    }

    /** A preview edits its seeded rows in place. */
    internal fun previewEdited(context: MessageChanges.Edit): MessageChanges.EditAnswer {
        val flow = flowOf(context.sessionId)
        val row = flow.value.rows[context.messageId] ?: return MessageChanges.EditAnswer(false, null, "no such message")
        val rev = (row.rowRevision ?: 0L) + 1
        flow.update { it.copy(rows = it.rows + (row.id to row.copy(body = context.body, rowRevision = rev))) }
        return MessageChanges.EditAnswer(true, rev, null)
    }

    /** A preview keeps no trash: nothing is purged or restored. */
    internal fun previewPurged(context: String, batch: String): List<MessageChanges.Change> = emptyList()
    internal fun previewRestored(context: String, batch: String?): List<MessageChanges.Change> = emptyList()

    /** The chat's trash batches: `{batches: [{batch, count}]}`. */
    suspend fun chatTrash(sid: String): JsonElement = get("/v1/zenmerex/sessions/$sid/trash")

    /** The opened messages of one trash batch; null when the server has no such batch. */
    suspend fun chatTrashMessages(sid: String, batch: String): List<RawMessage>? = try {
        get("/v1/zenmerex/sessions/$sid/trash/" + URLEncoder.encode(batch, "UTF-8"))["messages"].arr.orEmpty()
            .mapNotNull { it.obj?.let { r -> decryptRow(sid, r, false) } }.sortedBy { it.seq }
    } catch (e: HttpException) {
        if (!e.isNotFound()) throw e
        null
    }

    /** How a trash action ended: [error] is null when it went through. */
    data class TrashResult(val changes: List<MessageChanges.Change>, val error: String?)

    suspend fun purgeChatTrash(sid: String, batch: String): TrashResult = trashAction { postPurgedMessageChanges(sid, batch) }

    suspend fun restoreChatTrash(sid: String, batch: String?): TrashResult = trashAction { postRestoredMessageChanges(sid, batch) }

    /** Moves [refs] into the chat's trash; [forEveryone] takes one's own messages back from the other members too. */
    suspend fun deleteMessages(sid: String, refs: List<MessageRef>, forEveryone: Boolean): TrashResult = trashAction {
        val body = post("/v1/zenmerex/sessions/$sid/message-changes", jsonOf(
            "kind" to "removed", "forEveryone" to forEveryone,
            "refs" to refs.map { jsonOf("id" to it.id, "localId" to it.localId, "seq" to it.seq) },
        ))
        body["changes"].arr.orEmpty().mapNotNull { MessageChanges.parseChange(it) }
    }

    private suspend fun trashAction(call: suspend () -> List<MessageChanges.Change>): TrashResult = try {
        val changes = call()
        messageChanges.apply(changes)
        changes.forEach(::applyToTranscript)
        TrashResult(changes, null)
    } catch (e: HttpException) {
        TrashResult(emptyList(), e.errorCode ?: "HTTP ${e.code}")
    }

    // --- pending (queued for the chat's agent) and scheduled messages ---

    private val _pending = ConcurrentHashMap<String, MutableStateFlow<List<PendingItem>>>()
    private val _scheduled = ConcurrentHashMap<String, MutableStateFlow<List<ScheduledItem>>>()

    fun pending(sessionId: String): StateFlow<List<PendingItem>> = _pending.getOrPut(sessionId) { MutableStateFlow(emptyList()) }

    fun scheduled(sessionId: String): StateFlow<List<ScheduledItem>> = _scheduled.getOrPut(sessionId) { MutableStateFlow(emptyList()) }

    suspend fun refreshPending(sessionId: String) {
        val items = get("/v1/sessions/$sessionId/pending")["items"].arr.orEmpty().mapNotNull { it.obj }
        (pending(sessionId) as MutableStateFlow).value = items.mapNotNull { p ->
            val body = p["content"].str?.let { open(sessionId, it) }.obj
            PendingItem(
                localId = p["localId"].str ?: return@mapNotNull null,
                text = body["content"]["text"].str.orEmpty(),
                requestedAction = p["requestedAction"].str,
                status = p["status"].str ?: "queued",
                deliveryStatus = p["deliveryStatus"].str,
                deliveryBlockedReason = p["deliveryBlockedReason"].str,
                position = p["position"].long ?: 0L,
                createdAt = p["createdAt"].long ?: 0L,
                discarded = p["discarded"].bool == true,
                raw = body,
            )
        }.sortedBy { it.position }
    }

    suspend fun refreshScheduled(id: String) {
        val items = get("/v1/sessions/$id/scheduled")["items"].arr.orEmpty().mapNotNull { it.obj }
        (scheduled(id) as MutableStateFlow).value = items.mapNotNull { s ->
            val body = s["content"].str?.let { open(id, it) }.obj
            ScheduledItem(
                localId = s["localId"].str ?: return@mapNotNull null,
                text = body["content"]["text"].str.orEmpty(),
                deliverAt = s["deliverAt"].long ?: 0L,
                status = s["status"].str ?: "scheduled",
                failureCode = s["failureCode"].str,
                raw = body,
                trigger = s["trigger"].str ?: "at",
                resumeAttempts = s["resumeAttempts"].int ?: 0,
            )
        }.sortedBy { it.deliverAt }
    }

    /** The request that queues [text] for the chat's agent, content sealed. */
    fun buildPendingBody(
        sessionId: String,
        text: String,
        delivery: Delivery,
        displayText: String?,
        extraMeta: Map<String, JsonElement>,
        localId: String,
    ): JsonObject = jsonOf(
        "localId" to localId,
        "content" to seal(sessionId, messageBody(text, displayText, extraMeta + ("intent" to JsonPrimitive(delivery.intent)))),
        "requestedAction" to delivery.requestedAction,
    )

    suspend fun postPending(sessionId: String, body: JsonObject) {
        post("/v1/sessions/$sessionId/pending", body)
        body["localId"].str?.let { _acceptedSends.tryEmit(AcceptedSend(sessionId, it)) }
        refreshPending(sessionId)
    }

    /** Queues a message for the chat's agent, handed over the way [delivery] says. */
    suspend fun enqueue(
        sessionId: String,
        text: String,
        delivery: Delivery,
        displayText: String? = null,
        meta: Map<String, JsonElement> = emptyMap(),
        localId: String = UUID.randomUUID().toString(),
    ) = postPending(sessionId, buildPendingBody(sessionId, text, delivery, displayText, meta, localId))

    suspend fun deletePending(sid: String, localId: String) {
        delete("/v1/sessions/$sid/pending/" + URLEncoder.encode(localId, "UTF-8"))
        refreshPending(sid)
    }

    suspend fun editPending(sid: String, item: PendingItem, text: String) {
        val meta = item.raw["meta"].obj.orEmpty() - "sentFrom" - "displayText"
        put("/v1/sessions/$sid/pending/" + URLEncoder.encode(item.localId, "UTF-8"),
            jsonOf("content" to seal(sid, messageBody(text, null, meta))))
        refreshPending(sid)
    }

    suspend fun reorderPending(sid: String, ids: List<String>) {
        post("/v1/sessions/$sid/pending/reorder", jsonOf("localIds" to ids))
        refreshPending(sid)
    }

    /** The request that schedules [text] for [deliverAt]; [afterUsageReset] marks a time taken from a usage limit. */
    fun buildScheduledBody(
        sessionId: String,
        text: String,
        deliverAt: Long,
        displayText: String?,
        extraMeta: Map<String, JsonElement>,
        localId: String,
        afterUsageReset: Boolean = false,
    ): JsonObject = jsonOf(
        "localId" to localId,
        "content" to seal(sessionId, messageBody(text, displayText, extraMeta + ("afterUsageReset" to JsonPrimitive(afterUsageReset)))),
        "deliverAt" to deliverAt,
        "trigger" to "at",
    )

    suspend fun postScheduled(sessionId: String, body: JsonObject) {
        post("/v1/sessions/$sessionId/scheduled", body)
        body["localId"].str?.let { _acceptedSends.tryEmit(AcceptedSend(sessionId, it)) }
        refreshScheduled(sessionId)
    }

    suspend fun schedule(
        sessionId: String,
        text: String,
        deliverAt: Long,
        displayText: String?,
        extraMeta: Map<String, JsonElement>,
        localId: String,
        afterUsageReset: Boolean = false,
    ) = postScheduled(sessionId, buildScheduledBody(sessionId, text, deliverAt, displayText, extraMeta, localId, afterUsageReset))

    private fun scheduledPath(sid: String, localId: String) = "/v1/sessions/$sid/scheduled/" + URLEncoder.encode(localId, "UTF-8")

    /** Hands a scheduled message to the chat now instead of at its time. */
    suspend fun sendScheduledNow(sid: String, localId: String) {
        post(scheduledPath(sid, localId) + "/send-now")
        refreshScheduled(sid)
        refreshPending(sid)
    }

    suspend fun dispatchScheduled(id: String, localId: String) = sendScheduledNow(id, localId)

    suspend fun cancelScheduled(sid: String, localId: String) {
        post(scheduledPath(sid, localId) + "/cancel")
        refreshScheduled(sid)
    }

    suspend fun deleteScheduled(id: String, localId: String) {
        delete(scheduledPath(id, localId))
        refreshScheduled(id)
    }

    /** Changes a scheduled message; a null [newText] or [newAt] leaves that part as it is. */
    suspend fun editScheduled(sid: String, item: ScheduledItem, newText: String?, newAt: Long?) {
        val meta = item.raw["meta"].obj.orEmpty() - "sentFrom" - "displayText"
        put(scheduledPath(sid, item.localId), jsonOf("content" to newText?.let { seal(sid, messageBody(it, null, meta)) }, "deliverAt" to newAt))
        refreshScheduled(sid)
    }

    // --- inbox ---

    val inbox = InboxFeed(
        remote = object : InboxFeed.Remote {
            override suspend fun page(before: String?, limit: Int): InboxFeed.Page? = orNullIfMissing {
                val r = get("/v1/zenmerex/inbox?limit=$limit" + (before?.let { "&before=" + URLEncoder.encode(it, "UTF-8") } ?: ""))
                InboxFeed.Page(r["items"].arr.orEmpty().mapNotNull { it.obj }, r["nextCursor"].str)
            }

            override suspend fun add(items: List<JsonObject>, importOnce: Boolean): InboxFeed.Added? = orNullIfMissing {
                val r = post("/v1/zenmerex/inbox", jsonOf("items" to items, "importOnce" to importOnce))
                InboxFeed.Added(r["items"].arr.orEmpty().mapNotNull { it.obj }, r["skipped"].bool == true)
            }

            override suspend fun change(changes: List<JsonObject>): List<JsonObject>? = orNullIfMissing {
                post("/v1/zenmerex/inbox/changes", jsonOf("changes" to changes))["items"].arr.orEmpty().mapNotNull { it.obj }
            }
        }.takeUnless { isPreview },
        seal = { sealAccount(it, AccountScoped.KIND_INBOX_ITEM) },
        open = { openAccount(it, AccountScoped.KIND_INBOX_ITEM) },
    ).also { feed -> feed.onPending = { scope.launch { runCatching { feed.flush() } } } }

    /** A server without the route (404) answers null: the feed then stays on this device. */
    private inline fun <T> orNullIfMissing(call: () -> T): T? = try {
        call()
    } catch (e: HttpException) {
        if (!e.isNotFound()) throw e
        null
    }

    // --- preview ---

    /** Machines a preview shows. */
    internal val previewMachines = MutableStateFlow<List<MachineInfo>>(emptyList())

    /** Fills a preview client: its chats, machines, loaded transcripts and settings. */
    fun seedPreview(
        sessions: List<SessionInfo>,
        machines: List<MachineInfo>,
        transcripts: Map<String, List<RawMessage>> = emptyMap(),
        settings: JsonObject? = null,
    ) {
        _sessions.value = sessions.associateBy { it.id }
        previewMachines.value = machines
        for ((sid, rows) in transcripts) flowOf(sid).value = Transcript(rows = rows.associateBy { it.id }, loaded = true)
        if (settings != null) _settings.value = settings
        _sessionsLoaded.value = true
    }

    // --- part 2: machines, RPC, files, agents ---

    private val _machines = MutableStateFlow<Map<String, MachineInfo>>(emptyMap())
    /** The account's machines by id (a preview: the seeded ones), live through `update-machine`. */
    val machines: StateFlow<Map<String, MachineInfo>> = _machines
    /** Machines that answered sealed once; a plain refusal from them is not taken as an old node. */
    private val sealedAnswers = RpcBinding.BoundTargets()
    private var previewCalls: ((String, String, JsonElement) -> JsonElement?)? = null
    private var localProof: (String) -> String? = { null }

    init {
        if (isPreview) {
            scope.launch(Dispatchers.Unconfined, kotlinx.coroutines.CoroutineStart.UNDISPATCHED) {
                previewMachines.collect { list -> _machines.value = list.associateBy { it.id } }
            }
        } else {
            onUpdate("update-machine") { body -> body["machine"].obj?.let(::machineOf)?.let { m -> _machines.update { it + (m.id to m) } } }
            // Each whole reload of the account (start, reconnect, refreshAll) reloads the machines.
            scope.launch { sessionsRefreshes.collect { if (it > 0) runCatching { refreshMachines() } } }
        }
    }

    private fun machineOf(o: JsonObject): MachineInfo? {
        val id = o["id"].str ?: return null
        val cipher = keys.cipherFor(o["dataEncryptionKey"].str)
        return MachineInfo(
            id, o["active"].bool == true, o["activeAt"].long ?: 0L,
            o["metadata"].str?.let { cipher?.decrypt(it) }.obj, o["daemonState"].str?.let { cipher?.decrypt(it) }.obj,
            cipher, o["revokedAt"].long != null, o["metadataVersion"].long ?: 0L,
        )
    }

    /** Takes [machineId] away from this account's assistants: the server revokes it until it is linked again. */
    suspend fun withdrawMachine(machineId: String): Result<Unit> = runCatching {
        delete("/v1/machines/$machineId")
        refreshMachines()
    }

    internal suspend fun refreshMachines() {
        _machines.value = get("/v1/machines")["machines"].arr.orEmpty().mapNotNull { it.obj?.let(::machineOf) }.associateBy { it.id }
    }

    /** A preview's machines answer with [answer] (machine id, method, params); null: the method is unknown. */
    fun seedPreviewMachineCalls(answer: (String, String, JsonElement) -> JsonElement?) { previewCalls = answer }

    /** [proof] gives the local proof for a machine of this computer (null for others); it rides along in the params. */
    fun setLocalProof(proof: (String) -> String?) { localProof = proof }

    /**
     * Calls [method] of [machineId]'s daemon: params sealed with the machine's key, routed by the
     * server, the answer opened under the call's id. Retried while the machine is away (see [MachineRetry]).
     */
    suspend fun machineRpc(machineId: String, method: String, params: JsonElement, timeoutMs: Long = 30_000): JsonElement {
        if (isPreview) return previewCalls?.invoke(machineId, method, params) ?: throw RpcException("$method: no such method", MachineRetry.LACKS_CODE)
        val proof = localProof(machineId)
        val sent = if (proof != null && params is JsonObject) JsonObject(params + (LOCAL_PROOF_FIELD to JsonPrimitive(proof))) else params
        return MachineRetry.run(method, { scope.coroutineContext[Job]?.isActive != false }, { MachineRetry.awayBy(runCatching { machineCall(machineId, MachineRetry.PROBE_METHOD, jsonOf(), 10_000) }.exceptionOrNull()) }) {
            machineCall(machineId, method, sent, timeoutMs)
        }
    }

    private suspend fun machineCall(machineId: String, method: String, params: JsonElement, timeoutMs: Long): JsonElement {
        val cipher = (machines.value[machineId] ?: refreshMachines().let { machines.value[machineId] })?.cipher
            ?: throw RpcException("no key for the computer $machineId", "RPC_METHOD_NOT_AVAILABLE")
        return sealedCall(machineId, method, params, cipher, timeoutMs)
    }

    private suspend fun sealedCall(target: String, method: String, params: JsonElement, cipher: ContentCipher, timeoutMs: Long): JsonElement {
        val call = RpcBinding.seal(method, params, cipher, System.currentTimeMillis())
        val reply = emitWithAck("rpc-call", jsonOf("method" to "$target:$method", "params" to call.params, "timeoutMs" to timeoutMs), timeoutMs + 5_000)
        return when (val answer = RpcBinding.open(reply["result"], call.callId, cipher, target, sealedAnswers)) {
            is RpcBinding.Answer.Result -> answer.value ?: JsonNull
            RpcBinding.Answer.ReleasedResponder -> throw RpcException("the computer did not open the call", RpcBinding.UPDATE_REQUIRED)
        }
    }

    /** Calls [method] of the agent that runs [sessionId], sealed with the chat's key. */
    suspend fun sessionRpc(sessionId: String, method: String, params: JsonElement, timeoutMs: Long = 30_000): JsonElement =
        sealedCall(sessionId, method, params, cipherOf(sessionId), timeoutMs)

    /** [machineRpc] under the hold [scope] (from [openSession]), as a [Result]. */
    suspend fun callMachineRpc(scope: String, machineId: String, method: String, params: JsonElement, timeoutMs: Long): Result<JsonElement> =
        runCatching { machineRpc(machineId, method, params, timeoutMs) }

    // Files of a machine, through its daemon.

    /** An entry of a machine's folder; [modified] in epoch ms. */
    data class FsEntry(val name: String, val path: String, val isDir: Boolean, val size: Long, val modified: Long?) {
        val modifiedAt: Long? get() = modified
    }

    /** A folder offered by the folder picker. */
    data class RemoteEntry(val name: String, val path: String, val folder: Boolean)

    /** A write refused because the file is no longer what was read ([fsWrite]'s expectedHash). */
    class FileChangedException(val path: String) : IllegalStateException("$path changed on the computer")

    suspend fun homeDir(machineId: String): String =
        (machines.value[machineId] ?: refreshMachines().let { machines.value[machineId] })?.homeDir
            ?: error("the computer did not say where its home folder is")

    suspend fun fsList(machineId: String, dir: String): List<FsEntry> =
        machineRpc(machineId, "listDirectory", jsonOf("path" to dir))["entries"].arr.orEmpty().mapNotNull { e ->
            val name = e["name"].str ?: return@mapNotNull null
            FsEntry(name, com.zenmerex.app.core.model.RemotePath.join(dir, name), e["type"].str == "directory", e["size"].long ?: 0L, e["modified"].long)
        }

    suspend fun fsRead(machineId: String, path: String): ByteArray =
        B64.dec(machineRpc(machineId, "readFile", jsonOf("path" to path), 60_000)["content"].str ?: error("$path could not be read"))

    /** Writes [bytes]; with [expectedHash] only over the file as it was read, with [createOnly] never over one. */
    suspend fun fsWrite(machineId: String, path: String, bytes: ByteArray, expectedHash: String? = null, createOnly: Boolean = false) {
        val r = machineRpc(machineId, "writeFile", jsonOf("path" to path, "content" to B64.enc(bytes), "expectedHash" to expectedHash, "createOnly" to createOnly), 60_000)
        when (r["error"].str) {
            null -> if (r["success"].bool != true) error("$path was not written")
            "changed" -> throw FileChangedException(path)
            "exists" -> error("$path already exists")
            else -> error(r["error"].str!!)
        }
    }

    suspend fun fsDelete(machineId: String, path: String, isDir: Boolean = false, recursive: Boolean = isDir) {
        machineRpc(machineId, "deletePath", jsonOf("path" to path, "recursive" to recursive))
    }

    suspend fun fsRename(machineId: String, path: String, to: String) {
        machineRpc(machineId, "renamePath", jsonOf("from" to path, "to" to to))
    }

    suspend fun createDirectory(machineId: String, path: String) {
        machineRpc(machineId, "createDirectory", jsonOf("path" to path))
    }

    /** The files under [root] (relative paths), for the composer's suggestions. */
    suspend fun projectFiles(machineId: String, root: String): List<String> =
        machineRpc(machineId, "projectFiles", jsonOf("root" to root), 60_000)["files"].arr.orEmpty().mapNotNull { it.str }

    data class ShellResult(val success: Boolean, val exitCode: Int?, val stdout: String, val stderr: String)

    /** Runs [command] in [cwd] on the machine, for at most [timeoutMs]. */
    suspend fun runShell(machineId: String, command: String, cwd: String, timeoutMs: Int): ShellResult {
        val r = machineRpc(machineId, "bash", jsonOf("command" to command, "cwd" to cwd, "timeout" to timeoutMs), timeoutMs + 10_000L)
        return ShellResult(r["success"].bool == true, r["exitCode"].int, r["stdout"].str.orEmpty(), r["stderr"].str.orEmpty())
    }

    /** [runShell] as the workspace's command tab calls it, with its 60 s limit. */
    suspend fun shell(machineId: String, cwd: String, command: String): ShellResult = runShell(machineId, command, cwd, 60_000)

    // Git of a machine's folder, read with git through [runShell].

    /** A changed file: [kind] "untracked", "added", "deleted", "renamed" or "modified"; [status] its one-letter mark. */
    data class ScmEntry(val path: String, val status: String, val kind: String, val staged: Boolean, val added: Int, val removed: Int, val binary: Boolean = false)

    data class ScmStatus(val isRepo: Boolean, val branch: String?, val upstream: String?, val ahead: Int, val behind: Int, val entries: List<ScmEntry>)

    data class Commit(val sha: String, val shortSha: String, val subject: String, val message: String, val author: String?, val date: String?) {
        val hash: String get() = sha
    }

    suspend fun scmStatus(machineId: String, root: String): ScmStatus =
        MachineGit.status(runShell(machineId, MachineGit.STATUS, root, 30_000), runShell(machineId, MachineGit.NUMSTAT, root, 30_000))

    suspend fun scmLog(machineId: String, root: String, limit: Int): List<Commit> =
        MachineGit.log(runShell(machineId, MachineGit.log(limit), root, 30_000))

    suspend fun scmDiffFile(machineId: String, root: String, path: String): String =
        MachineGit.output(runShell(machineId, MachineGit.diffFile(path), root, 30_000))

    suspend fun scmDiffCommit(machineId: String, root: String, sha: String): String =
        MachineGit.output(runShell(machineId, MachineGit.diffCommit(sha), root, 30_000))

    // Agent sessions on a machine.

    /** A skill of the chat's agent that a message asks for. */
    data class Skill(val name: String)

    /** A new chat: its machine, folder, agent and the agent's first settings. */
    data class SpawnRequest(
        val machineId: String,
        val directory: String,
        val agent: String,
        val modelId: String?,
        val effort: String?,
        val permissionMode: String?,
        val bindings: JsonElement?,
    )

    /** Makes the chat of [request] and has its machine start the agent on it; [onStep] hears the progress. */
    suspend fun spawnSession(request: SpawnRequest, onStep: (String) -> Unit = {}): String {
        onStep("Создаём чат…")
        val machine = machines.value[request.machineId]
        val s = createSession(UUID.randomUUID().toString(), jsonOf(
            "machineId" to request.machineId, "path" to request.directory, "host" to machine?.host,
            "flavor" to request.agent, "currentModelId" to request.modelId, "effort" to request.effort,
            "permissionMode" to request.permissionMode, "accountBindings" to request.bindings,
        ))
        onStep("Компьютер запускает агента…")
        startAgent(s, false)
        return s.id
    }

    private suspend fun startAgent(s: SessionInfo, resume: Boolean): String {
        val key = (s.cipher as? ContentCipher.Aes)?.key ?: throw ChatKeyNotReadyException(s.id)
        val machineId = s.machineId ?: error("the chat has no computer")
        val r = machineRpc(machineId, "daemon.session.start", jsonOf(
            "sessionId" to s.id, "dataKey" to B64.enc(key), "directory" to s.path, "agent" to s.agent?.id,
            "modelId" to s.currentModelId, "permissionMode" to s.permissionMode, "resume" to resume,
        ), 60_000)
        return r["sessionId"].str ?: error("the computer did not start the chat")
    }

    private suspend fun sessionOrFetch(id: String): SessionInfo = _sessions.value[id] ?: refreshSession(id) ?: error("no chat $id")

    /** Has the chat's machine take the chat up again; the id of the chat it runs. */
    suspend fun resumeSession(id: String): String = startAgent(sessionOrFetch(id), true)

    suspend fun stopSession(sessionId: String) {
        val s = sessionOrFetch(sessionId)
        machineRpc(s.machineId ?: error("the chat has no computer"), "daemon.session.stop", jsonOf("sessionId" to sessionId))
    }

    /** Stops the chat's agent and starts it afresh on the same chat. */
    suspend fun restartSession(sessionId: String, onStep: (String) -> Unit = {}) {
        onStep("Останавливаем агента…")
        stopSession(sessionId)
        onStep("Запускаем заново…")
        startAgent(sessionOrFetch(sessionId), false)
        onStep("Агент снова работает")
    }

    /** Interrupts the agent's current turn. */
    suspend fun stopAgent(id: String) { sessionRpc(id, "abort", jsonOf()) }

    /** Answers the agent's permission request [requestId]. */
    suspend fun respondPermission(sessionId: String, requestId: String, approved: Boolean) {
        sessionRpc(sessionId, "permission", jsonOf("id" to requestId, "approved" to approved))
    }

    /** The agent answers the chat's last message again. */
    suspend fun retryTurn(id: String) { sessionRpc(id, "retry", jsonOf()) }

    suspend fun continueAfterLimit(id: String) { sessionRpc(id, "retry", jsonOf("after" to "limit")) }

    suspend fun continueAfterReset(id: String) { sessionRpc(id, "retry", jsonOf("after" to "reset")) }

    /** Holds the agent until its usage limit resets: its turn stops and the hold is kept in the chat. */
    suspend fun pauseUntilReset(id: String) {
        runCatching { stopAgent(id) }
        updateMetadata(id) { m -> JsonObject(m + (com.zenmerex.app.core.model.ChatHold.META to jsonOf("v" to 1, "kind" to "pause", "at" to System.currentTimeMillis(), "by" to com.zenmerex.app.core.model.ChatHold.OWNER, "reason" to "usage_limit"))) }
    }

    /** Drops the chat's messages after [seq] (all of them when null) from the agent and the chat. */
    suspend fun rollback(id: String, seq: Long?) { sessionRpc(id, "rollback", jsonOf("seq" to (seq ?: 0L)), 60_000) }

    /** A new chat with this one's settings and its messages up to [seq], started on the same machine. */
    suspend fun forkSession(id: String, seq: Long): String {
        val from = sessionOrFetch(id)
        val child = createSession(UUID.randomUUID().toString(), JsonObject((from.metadata ?: JsonObject(emptyMap())) +
            ("forkedFrom" to jsonOf("sessionId" to id, "seq" to seq))))
        var after = 0L
        while (after < seq) {
            val (rows, more) = fetchRows(id, after, null, 200)
            for (r in rows.filter { it.seq <= seq }) post("/v1/sessions/${child.id}/messages", jsonOf("localId" to UUID.randomUUID().toString(), "content" to seal(child.id, r.body ?: continue)))
            if (!more || rows.isEmpty()) break
            after = rows.last().seq
        }
        if (child.machineId != null) runCatching { startAgent(child, false) }
        return child.id
    }

    suspend fun setPermissionMode(id: String, mode: String) = updateMetadata(id) { JsonObject(it + ("permissionMode" to JsonPrimitive(mode))) }
    suspend fun setPermissionMode(session: SessionInfo, mode: String) = setPermissionMode(session.id, mode)
    suspend fun setModel(id: String, model: String) = updateMetadata(id) { JsonObject(it + ("currentModelId" to JsonPrimitive(model))) }
    suspend fun setModel(session: SessionInfo, model: String?) = setModel(session.id, model ?: "default")
    suspend fun setEffort(id: String, effort: String?) = updateMetadata(id) { JsonObject(it + ("effort" to JsonPrimitive(effort))) }
    suspend fun setEffort(session: SessionInfo, effort: String?) = setEffort(session.id, effort)
    suspend fun setAgentMode(id: String, mode: String?) = updateMetadata(id) { JsonObject(it + ("currentModeId" to JsonPrimitive(mode))) }

    /** One of the agent's config options, kept in the chat's `configOptions`. */
    suspend fun setConfigOption(id: String, option: String, value: String) = updateMetadata(id) { m ->
        JsonObject(m + ("configOptions" to JsonObject(m["configOptions"].obj.orEmpty() + (option to JsonPrimitive(value)))))
    }

    /** Stops ([hold]) or lets go the agents of [ids]; the hold is kept in each chat. */
    suspend fun holdTaskAgents(ids: List<String>, hold: Boolean) {
        for (id in ids) {
            if (hold) runCatching { stopAgent(id) }
            updateMetadata(id) { m ->
                if (hold) JsonObject(m + (com.zenmerex.app.core.model.ChatHold.META to jsonOf("v" to 1, "kind" to "stop", "at" to System.currentTimeMillis(), "by" to com.zenmerex.app.core.model.ChatHold.OWNER)))
                else JsonObject(m - com.zenmerex.app.core.model.ChatHold.META)
            }
        }
    }

    /** The models [agent] offers on [machineId] in [cwd]. */
    suspend fun probeModels(machineId: String, agent: com.zenmerex.app.core.model.AgentKind, cwd: String?): List<com.zenmerex.app.core.model.ModelInfo> =
        com.zenmerex.app.core.model.parseModels(machineRpc(machineId, "capabilities.invoke", jsonOf("id" to "cli.${agent.id}", "method" to "models", "params" to jsonOf("cwd" to cwd)))["result"].obj)

    /** An agent session that runs on a machine outside the app. */
    data class NativeSession(
        val providerId: String,
        val remoteSessionId: String,
        val title: String,
        val updatedAt: Long,
        val details: JsonElement?,
        val directory: String?,
        val source: JsonElement?,
        val externalOwner: ExternalOwner? = null,
        val activity: String? = null,
    )

    /** Whether a native session runs now, as the machine reports it before it is taken over. */
    data class NativeStatus(val activity: String?, val owner: ExternalOwner?)

    /** A page of [provider]'s sessions on [machineId] (matching [query]) and the cursor of the next. */
    suspend fun nativeSessions(machineId: String, provider: String?, query: String?, cursor: String?): Pair<List<NativeSession>, String?> {
        val r = machineRpc(machineId, "daemon.directSessions.list", jsonOf("providerId" to provider, "query" to query, "cursor" to cursor))
        return r["sessions"].arr.orEmpty().mapNotNull { n ->
            NativeSession(
                n["providerId"].str ?: return@mapNotNull null, n["remoteSessionId"].str ?: return@mapNotNull null,
                n["title"].str.orEmpty(), n["updatedAt"].long ?: 0L, n["details"], n["directory"].str, n["source"],
                n["owner"].obj?.let { ExternalOwner(it["entrypoint"].str, it["status"].str, it["pid"].long) }, n["activity"].str,
            )
        } to r["nextCursor"].str
    }

    /** Asks [owner], the program holding [remote] on [machineId], to let it go. */
    suspend fun takeFromExternal(machineId: String, remote: String, source: JsonElement?, owner: ExternalOwner): TakeResult {
        val r = machineRpc(machineId, "daemon.directSessions.take", jsonOf("remoteSessionId" to remote, "source" to source, "pid" to owner.pid), 60_000)
        return when (r["state"].str) {
            "taken" -> TakeResult.Taken
            "held" -> TakeResult.Held(r["owner"].obj?.let { ExternalOwner(it["entrypoint"].str, it["status"].str, it["pid"].long) })
            else -> TakeResult.Failed(r["error"].str ?: "the computer did not let the chat go")
        }
    }

    // Files between the app and a chat's machine.

    /** A file put into a chat's folder on its machine. */
    data class UploadedFile(val name: String, val path: String, val sizeBytes: Long, val sha256: String?, val mimeType: String?)

    /** An upload in progress: the daemon's id, piece size and the key the pieces are sealed to; [sent] bytes so far. */
    class MachineUpload(val uploadId: String, val chunkSize: Int, val recipient: ByteArray) { @Volatile var sent: Long = 0L }

    /** The daemon refused the upload (or a piece of it) for good. */
    class MachineUploadRefused(message: String) : IllegalStateException(message)

    /** The file is over what the machine takes, [maxBytes]. */
    class MachineFileTooBig(val maxBytes: Long?, message: String) : IllegalStateException(message) {
        companion object {
            /** The refusal for the daemon's [error], when it says the file is too big. */
            fun of(error: String?, upload: Boolean, maxBytes: Long?): MachineFileTooBig? =
                if (error == null || !error.contains("too_large") && !error.contains("too big") && !error.contains("max")) null
                else MachineFileTooBig(maxBytes, (if (upload) "Файл больше, чем берёт компьютер" else "Файл слишком большой") +
                    (maxBytes?.let { " (до ${it / 1_048_576} МБ)" } ?: ""))
        }
    }

    /** Uploads [file] into [sessionId]'s folder; [existingUpload] resumes one, [onUploadStateChanged] keeps it. */
    suspend fun uploadAttachment(
        sessionId: String,
        outboxLocalId: String,
        name: String,
        mime: String,
        file: File,
        onProgress: (Long) -> Unit,
        existingUpload: MachineUpload? = null,
        onUploadStateChanged: (MachineUpload?) -> Unit = {},
    ): UploadedFile = runAttachmentUpload(file, existingUpload, onUploadStateChanged, sessionId, outboxLocalId, name, mime, onProgress)

    private val downloadPiece = 1L shl 20

    /** Copies [path] of [machineId] into [out], piece by piece, at most [maxBytes]; [onProgress] gets (done, total). */
    suspend fun downloadFile(
        chatId: String?,
        machineId: String,
        path: String,
        out: java.io.OutputStream,
        maxBytes: Long? = null,
        onProgress: (Long, Long) -> Unit = { _, _ -> },
    ) {
        var done = 0L
        do {
            val r = machineRpc(machineId, "readFile", jsonOf("path" to path, "offset" to done, "length" to downloadPiece), 60_000)
            val total = r["size"].long ?: 0L
            if (maxBytes != null && total > maxBytes) throw MachineFileTooBig.of("too_large", false, maxBytes)!!
            val bytes = B64.dec(r["content"].str.orEmpty())
            out.write(bytes)
            done += bytes.size
            onProgress(done, total)
        } while (bytes.isNotEmpty() && done < total)
    }

    /** Makes sure the agent of [sessionId] runs, so files can be put into its folder; [status] hears the progress. */
    suspend fun prepareSessionForAttachments(sessionId: String, status: (String) -> Unit) {
        if (sessionOrFetch(sessionId).active) return
        status("Запускаем чат на компьютере…")
        resumeSession(sessionId)
        withTimeoutOrNull(60_000) { while (refreshSession(sessionId)?.active != true) delay(1_000) }
            ?: error("the chat did not come on line")
    }

    // Reports, restarts and updates of a machine.

    suspend fun machineDiagnostics(machineId: String): JsonElement = machineRpc(machineId, "daemon.diagnostics", jsonOf())

    suspend fun machineLogTail(machineId: String, path: String): String? = machineRpc(machineId, "daemon.log.tail", jsonOf("path" to path))["text"].str

    private suspend fun kvPair(key: String): Pair<String, Long>? = kvGet(key).let { (v, version) -> v?.let { it to version } }
    private suspend fun kvPut(key: String, value: String, version: Long): Long? = runCatching { kvSet(key, value, version) }.getOrNull()

    /** Asks [machineId]'s node to restart through its kv slot; true once it is back. */
    suspend fun restartNode(machineId: String, by: String, onStatus: (String) -> Unit): Boolean =
        NodeRestart.ask(machineId, by, ::kvPair, ::kvPut, onStatus)

    /** The node's update state as it last published it. */
    suspend fun nodeUpdateState(machineId: String): com.zenmerex.app.core.update.NodeUpdateState? =
        kvGet(com.zenmerex.app.core.update.NodeUpdateState.stateKey(machineId)).first?.let(com.zenmerex.app.core.update.NodeUpdateState::fromValue)

    /** Asks the node to update now ([retry]: again; [rollback]: back to the version before); null when it took the ask. */
    suspend fun askNodeUpdate(machineId: String, by: String, force: Boolean = false, replace: Boolean = false, back: Boolean = false, retry: Boolean = replace, rollback: Boolean = back): String? =
        com.zenmerex.app.core.update.NodeUpdateAsk.ask(machineId, by, force, ::kvPair, ::kvPut, retry = retry, back = rollback)

    val agentInstalls = AgentInstalls(this, cacheDir?.let { File(it, "agent-installs.json") }, scope)

    // Memory on a machine.

    suspend fun memoryStatus(machineId: String): com.zenmerex.app.core.assistants.Assistants.MemoryState =
        com.zenmerex.app.core.assistants.Assistants.parseMemoryStatus(machineRpc(machineId, "zenmerex.memory.status", jsonOf()))

    suspend fun enableMemory(machineId: String): com.zenmerex.app.core.assistants.Assistants.MemoryState =
        com.zenmerex.app.core.assistants.Assistants.parseMemoryStatus(machineRpc(machineId, "zenmerex.memory.enable", jsonOf("mode" to "deep"), 60_000))

    /** The marks "did this find help", kept sealed in kv. */
    val memoryVotes = com.zenmerex.app.core.kv.SealedKvItems(
        HappierAccountKv(this), com.zenmerex.app.core.assistants.MemoryTraces.VoteKind,
        { sealAccount(it, AccountScoped.KIND_MEMORY_VOTE) }, { openAccount(it, AccountScoped.KIND_MEMORY_VOTE) },
        cacheDir?.let { File(it, "memory-votes.json") }, cacheDir?.let { File(it, "memory-votes.pending.json") },
        tag = "MemoryVotes", background = scope,
    )

    /** Whether the votes are worth reloading: tracing is on or marks wait to be sent. */
    suspend fun memoryVotesWanted(): Boolean =
        com.zenmerex.app.core.assistants.MemoryTraces.settingsOf(_settings.value).on || memoryVotes.waiting.value > 0

    /** Marks (or, with null, unmarks) whether find [index] of [trace] helped. */
    fun voteMemoryFind(trace: com.zenmerex.app.core.assistants.MemoryTraces.Trace, index: Int, find: com.zenmerex.app.core.assistants.MemoryTraces.Item, useful: Boolean?) {
        scope.launch { VoteMemoryFindTask(this@HappierClient, com.zenmerex.app.core.assistants.MemoryTraces.voteId(trace.id, index), trace, index, find, useful).run() }
    }

    suspend fun setMemoryTrace(next: com.zenmerex.app.core.assistants.MemoryTraces.Settings) {
        updateAccountSettings { com.zenmerex.app.core.assistants.MemoryTraces.withSettings(it, next) }
    }

    /** Saves block [b] (a new one when [id] is null), or with [name] and [parts] its area [id]; the saved id. */
    suspend fun saveMemoryBlock(b: com.zenmerex.app.core.memory.MemoryBlocks.Block, id: String?, name: String? = null, parts: List<com.zenmerex.app.core.memory.MemoryBlocks.Part>? = null): String {
        val blocks = com.zenmerex.app.core.memory.MemoryBlocks
        if (name != null && parts != null) {
            val areas = blocks.saveArea(this, b.machineId, b.id, id, name, parts)
            return id ?: areas.areas.firstOrNull { it.name == name }?.id ?: error("the computer did not keep the area")
        }
        return if (id == null) blocks.create(this, b.machineId, b.name).id else blocks.rename(this, b.machineId, id, b.name).id
    }

    /** The folder [key] reads block [id] from now on; the shown folders' other choices stand. */
    suspend fun markMemoryBlockRead(machineId: String, id: String, key: String, shown: Set<String>) {
        val b = com.zenmerex.app.core.memory.MemoryBlocks.list(this, machineId).first { it.id == id }
        com.zenmerex.app.core.memory.MemoryBlocks.setReaders(this, machineId, id, b.readersWith(shown.filter { b.readBy(it) }.toSet() + key, shown))
    }

    /** The folder [key] stops reading block [id]; [on] are the folders that read it. */
    suspend fun unmarkMemoryBlockRead(machineId: String, id: String, key: String, on: Set<String>) {
        val b = com.zenmerex.app.core.memory.MemoryBlocks.list(this, machineId).first { it.id == id }
        com.zenmerex.app.core.memory.MemoryBlocks.setReaders(this, machineId, id, b.readersWith(on - key, on))
    }

    // Connectors (MCP servers) shared by every chat, kept in the account settings.

    data class CatalogMcp(
        val id: String,
        val name: String,
        val title: String?,
        val command: String?,
        val args: List<String>,
        val url: String?,
        val envKeys: List<String>,
        val enabled: Boolean,
        val scope: String?,
        val scopeRef: String?,
    ) {
        val transportKind: String get() = if (url != null) "http" else "stdio"
        val commandPreview: String get() = url ?: listOfNotNull(command, args.joinToString(" ").ifBlank { null }).joinToString(" ")
    }

    /** A connector check: [tools] are the names of the tools it offers. */
    data class McpTestResult(val ok: Boolean, val tools: List<String>, val error: String?) {
        val toolCount: Int get() = tools.size
    }

    /** A connector a machine already has configured: [ready] when it needs no sign-in. */
    data class McpClaim(val name: String, val kind: String, val ready: Boolean, val host: String?)

    /** A catalog entry to save under a profile. */
    data class AddDraft(val id: String, val environmentVariables: Map<String, String>, val profileId: String?)

    /** Account settings key of the shared connectors: a list of `{id, name, title, command, args, url, env, enabled, scope, scopeRef}`. */
    private val mcpKey = "homeagentMcpCatalogV1"

    private fun mcpEntries(settings: JsonObject?): List<JsonObject> = settings?.get(mcpKey).arr.orEmpty().mapNotNull { it.obj }

    fun mcpCatalog(): List<CatalogMcp> = mcpEntries(_settings.value).mapNotNull { e ->
        CatalogMcp(
            e["id"].str ?: return@mapNotNull null, e["name"].str ?: e["id"].str!!, e["title"].str, e["command"].str,
            e["args"].arr.orEmpty().mapNotNull { it.str }, e["url"].str, e["env"].obj.orEmpty().keys.toList(),
            e["enabled"].bool != false, e["scope"].str, e["scopeRef"].str,
        )
    }

    private suspend fun changeMcps(change: (List<JsonObject>) -> List<JsonObject>) {
        updateAccountSettings { s -> JsonObject(s + (mcpKey to JsonArray(change(mcpEntries(s))))) }
    }

    private suspend fun upsertMcp(id: String, fields: Map<String, Any?>) = changeMcps { list ->
        val old = list.firstOrNull { it["id"].str == id }
        val next = JsonObject(old.orEmpty() + jsonOf("id" to id, *fields.toList().toTypedArray()))
        if (old == null) list + next else list.map { if (it === old) next else it }
    }

    suspend fun addMcpServer(name: String, title: String?, command: String?, args: List<String>?, url: String?, env: Map<String, String>?) =
        upsertMcp(name, mapOf("name" to name, "title" to title, "command" to command, "args" to args.orEmpty(), "url" to url, "env" to env.orEmpty(), "enabled" to true, "scope" to "global"))

    suspend fun addCatalogMcps(drafts: List<com.zenmerex.app.ui.settings.McpDraft>) {
        for (d in drafts) addMcpServer(d.name, null, d.command, d.args, d.url, d.env)
    }

    suspend fun saveMcp(id: String, title: String?, scopeHint: String, environmentVariables: Map<String, String>, scope: String, profileId: String?) =
        upsertMcp(id, mapOf("name" to id, "title" to title, "scopeHint" to scopeHint, "env" to environmentVariables, "scope" to scope, "scopeRef" to profileId))

    suspend fun deleteMcp(id: String, scope: String, scopeRef: String?) =
        changeMcps { list -> list.filterNot { it["id"].str == id && (it["scope"].str ?: "global") == scope && it["scopeRef"].str == scopeRef } }

    suspend fun deleteMcpServer(id: String) = changeMcps { list -> list.filterNot { it["id"].str == id } }

    suspend fun deleteCatalogMcp(c: CatalogMcp) = deleteMcpServer(c.id)

    suspend fun setMcpEnabled(id: String, enabled: Boolean) = changeMcps { list ->
        list.map { if (it["id"].str == id) JsonObject(it + ("enabled" to JsonPrimitive(enabled))) else it }
    }

    suspend fun setSharedMcpEnabled(c: CatalogMcp, on: Boolean) = setMcpEnabled(c.id, on)

    /** Starts [c] on [machineId] (in [cwd]) and counts its tools. */
    suspend fun testMcp(machineId: String, cwd: String, c: CatalogMcp): McpTestResult {
        val env = mcpEntries(_settings.value).firstOrNull { it["id"].str == c.id }?.get("env")
        val r = machineRpc(machineId, "daemon.mcp.test", jsonOf("command" to c.command, "args" to c.args, "url" to c.url, "env" to env, "cwd" to cwd), 30_000)
        return McpTestResult(r["ok"].bool == true, r["tools"].arr.orEmpty().mapNotNull { it.str }, r["error"].str)
    }

    suspend fun testMcp(machine: MachineInfo, c: CatalogMcp): McpTestResult = testMcp(machine.id, machine.homeDir ?: "/", c)

    // Assistants: their settings in the account, their previews and links.

    val assistantPreviews = com.zenmerex.app.core.assistants.AssistantPreviews(
        ::transcript, { sid, limit -> fetchLatestRows(sid, limit) }, Dispatchers.IO,
        older = { sid, before, limit -> fetchRows(sid, null, before, limit) },
    )

    val assistantLinks = AssistantLinks(this, cacheDir?.let { File(it, "assistant-links.json") }).also { it.start(scope) }

    private val _browserPreviewUrl = MutableStateFlow<String?>(null)
    /** The page the assistants' browser shows in the settings preview. */
    val browserPreviewUrl: StateFlow<String?> = _browserPreviewUrl
    fun setBrowserPreview(url: String?) { _browserPreviewUrl.value = url }

    private suspend fun assistantSettings(change: (JsonObject) -> JsonObject) { updateAccountSettings(change) }

    suspend fun setAssistantAnswerMode(key: String, want: com.zenmerex.app.core.assistants.Assistants.AnswerMode) =
        assistantSettings { com.zenmerex.app.core.assistants.Assistants.withAnswerMode(it, key, want) }
    suspend fun setAnswerMode(key: String, want: com.zenmerex.app.core.assistants.Assistants.AnswerMode) = setAssistantAnswerMode(key, want)
    suspend fun setAssistantAvatar(key: String, pack: String?) = assistantSettings { com.zenmerex.app.core.assistants.Assistants.withAvatar(it, key, pack) }
    suspend fun setAssistantPinned(key: String, pinned: Boolean) = assistantSettings { com.zenmerex.app.core.assistants.Assistants.withPinned(it, key, pinned) }
    suspend fun setAssistantBrowser(key: String, on: Boolean) = assistantSettings { com.zenmerex.app.core.assistants.AssistantBrowser.withOn(it, key, on) }
    suspend fun setAssistantContext(key: String, entry: com.zenmerex.app.core.assistants.AssistantContext.Entry) =
        assistantSettings { com.zenmerex.app.core.assistants.AssistantContext.withEntry(it, key, entry) }
    suspend fun setAssistantMemoryRecall(key: String, on: Boolean) = assistantSettings { com.zenmerex.app.core.assistants.AssistantMemoryEngine.withRecall(it, key, on) }
    suspend fun setAssistantMemoryActionCheck(key: String, check: com.zenmerex.app.core.assistants.AssistantMemoryEngine.ActionCheck) =
        assistantSettings { com.zenmerex.app.core.assistants.AssistantMemoryEngine.withActionCheck(it, key, check) }

    /** When the assistants go to sleep each night, in this computer's time zone. */
    suspend fun setAssistantSleepTime(start: java.time.LocalTime) = assistantSettings { s ->
        JsonObject(s + (com.zenmerex.app.core.assistants.AssistantSleepTime.KEY to jsonOf(
            "start" to "%02d:%02d".format(start.hour, start.minute), "tz" to java.time.ZoneId.systemDefault().id)))
    }

    /** Keeps [p] as [a]'s settings (for group chat [chat], or its own when null) and sends them to its computer; the computer's complaint, or null. */
    suspend fun saveTeamProfile(a: com.zenmerex.app.core.assistants.Assistants.Assistant, chat: String?, p: com.zenmerex.app.core.assistants.TeamProfiles.Profile): String? {
        val key = com.zenmerex.app.core.assistants.Assistants.avatarKey(a.session) ?: error("the assistant has no folder")
        updateAccountSettings { com.zenmerex.app.core.assistants.TeamProfiles.with(it, key, chat, p, System.currentTimeMillis()) }
        return pushTeamProfile(a.session.machineId, key, chat)
    }

    /** Sends the settings the assistant [key] has in [chat] to its computer; the computer's complaint, or null. */
    suspend fun pushTeamProfile(machineId: String?, key: String?, chat: String?): String? {
        if (machineId == null || key == null) return null
        val profile = com.zenmerex.app.core.assistants.TeamProfiles.effective(_settings.value, key, chat)
        val r = machineRpc(machineId, com.zenmerex.app.core.assistants.TeamProfiles.RPC, com.zenmerex.app.core.assistants.TeamProfiles.request(key, chat, profile.toJson()))
        return com.zenmerex.app.core.assistants.TeamProfiles.problem(r, chat != null)
    }

    /** Makes an assistant: its folder with its instructions on [machineId], its settings, and its first chat. */
    suspend fun createAssistant(
        machineId: String,
        name: String,
        about: String,
        agentId: String,
        avatar: String?,
        modelId: String?,
        provider: com.zenmerex.app.core.neural.ProviderSelection?,
        memoryMode: com.zenmerex.app.core.assistants.Assistants.MemoryMode,
        onStep: (String) -> Unit,
    ): String {
        val a = com.zenmerex.app.core.assistants.Assistants
        onStep("Создаём папку ассистента…")
        val root = com.zenmerex.app.core.model.RemotePath.join(com.zenmerex.app.core.model.RemotePath.join(homeDir(machineId), "ZenmeRex"), "assistants")
        val taken = runCatching { fsList(machineId, root).filter { it.isDir }.map { it.name }.toSet() }.getOrDefault(emptySet())
        val slug = a.freeSlug(a.slug(name), taken)
        val dir = a.folder(homeDir(machineId), slug)
        createDirectory(machineId, dir)
        fsWrite(machineId, com.zenmerex.app.core.model.RemotePath.join(dir, "CLAUDE.md"), a.persona(name, about, false).encodeToByteArray(), createOnly = true)
        val key = a.avatarKey(machineId, slug)
        updateAccountSettings { s -> a.withMemoryMode(a.withAvatar(a.withName(s, key, name), key, avatar), key, memoryMode) }
        val sid = spawnSession(SpawnRequest(machineId, dir, agentId, modelId, null, "default", null), onStep)
        if (provider != null) updateMetadata(sid) { JsonObject(it + (com.zenmerex.app.core.neural.ProviderSelection.METADATA_KEY to provider.toJson())) }
        return sid
    }

    // Speech: which machine reads aloud and which recognises speech (auto when unset).

    fun speechNode(kind: com.zenmerex.app.core.voice.SpeechNodes.Kind): String? = _settings.value?.get(speechKey(kind)).str

    suspend fun setSpeechNode(kind: com.zenmerex.app.core.voice.SpeechNodes.Kind, id: String?) {
        updateAccountSettings { s -> if (id == null) JsonObject(s - speechKey(kind)) else JsonObject(s + (speechKey(kind) to JsonPrimitive(id))) }
    }

    private fun speechKey(kind: com.zenmerex.app.core.voice.SpeechNodes.Kind) =
        if (kind == com.zenmerex.app.core.voice.SpeechNodes.Kind.Voice) com.zenmerex.app.core.voice.SpeechNodes.VOICE_KEY else com.zenmerex.app.core.voice.SpeechNodes.STT_KEY


    // --- part 3: people ---

    /** Account settings key of the members whose key cards a group still owes: `{sessionId: [personId]}`. */
    internal val PENDING_CARDS_KEY = "homeagentPendingMemberCardsV1"
    /** Account settings key of the group creations begun and not yet confirmed: `{uuid: {title, people, uuid, space, bindings}}`. */
    internal val PENDING_GROUP_CREATIONS_KEY = "homeagentPendingGroupCreationsV1"
    /** One group creation write at a time: the create call and [PendingGroupCreationsWorker]. */
    internal val groupCreationWrites = kotlinx.coroutines.sync.Mutex()
    /** Friends, people chats and their sealed files ([HappierPeople]). */
    internal val people = HappierPeople(this)
    internal val _names get() = people.names
    /** Person id -> shown name, for everyone looked up. */
    val names: StateFlow<Map<String, String>> get() = people.names
    internal val _peopleVersion get() = people.version
    /** Everyone in a relation to the account: friends, requests both ways, turned down. */
    val friends get() = people.friends
    val avatars get() = people.avatars
    val photos get() = people.photos
    val peopleCards get() = people.cards
    val myPeopleCard get() = people.myCard
    val peopleSearch get() = people.search
    /** Person id -> the description of their profile, for everyone looked up who has one. */
    val descriptions: StateFlow<Map<String, String>> get() = people.descriptions
    /** Chats where the account was mentioned and has not looked yet. */
    val mentionChats = MutableStateFlow<Set<String>>(emptySet())
    /** The people chat on screen, if any. */
    val openPeopleChat = MutableStateFlow<String?>(null)

    /** A group's picture as picked: JPEG or PNG bytes, checked when made. */
    class GroupPhoto(val bytes: ByteArray) {
        init { require(pictureMime(bytes) != null) { People.PHOTO_FORMATS_HINT } }
    }

    /** A group made or grown: its chat, who was left out (id -> why), who waits (id -> name), why the photo failed. */
    data class GroupMade(val sessionId: String, val left: Map<String, String>, val pending: Map<String, String>, val photoError: String?)

    /** What adding a friend from a scanned card did. */
    sealed class FriendScan {
        data class Added(val person: People.Person) : FriendScan()
    }

    suspend fun friends(): List<People.Person> = people.refresh()
    suspend fun addFriend(id: String) = people.addFriend(id)
    suspend fun removeFriend(id: String) = people.removeFriend(id)
    suspend fun blockPerson(id: String, name: String) = people.block(id, name)
    suspend fun unblockPerson(id: String) = people.unblock(id)
    suspend fun addFriendByCard(card: com.zenmerex.app.core.people.FriendInvite.Card) = people.addByCard(card)
    suspend fun friendCard() = people.inviteCard()
    suspend fun createInvite(note: String) = people.createInvite(note)
    suspend fun invites() = people.invites()
    suspend fun noteGone(ids: List<String>) = people.noteGone(ids)
    suspend fun flushMemberCards() = people.flushMemberCards()
    fun peopleDirectory(s: SessionInfo? = null) = people.directory(s)
    fun peopleKeyChanges() = people.keyChanges()
    fun peopleServiceHistory(s: SessionInfo) = people.serviceHistory(s)
    /** How the account stands to [personId]: "friend", "pending_out", "pending_in", "rejected" or null. */
    fun friendRel(personId: String): String? = when (friends.value.firstOrNull { it.id == personId }?.relation) {
        People.Relation.Friend -> "friend"
        People.Relation.Requested -> "pending_out"
        People.Relation.Pending -> "pending_in"
        People.Relation.Rejected -> "rejected"
        else -> null
    }
    /** The key [personId] shows now when it differs from the one pinned for them. */
    fun peerKeyChange(personId: String, directId: String?) = people.keyChanges()[personId]

    suspend fun peopleChat(person: People.Person) = people.chatWith(person)
    suspend fun myAssistantClaimIn(friend: People.Person, key: String): String? = people.claimIn(friend, key)
    suspend fun linkMyAssistant(personId: String, claim: String?) = people.link(personId, claim)
    /** Brings [assistants] in as people (their bots); the bots, and assistant name -> why it failed. */
    suspend fun connectMyAssistants(
        assistants: List<com.zenmerex.app.core.assistants.Assistants.Assistant>,
        onBound: (com.zenmerex.app.core.assistants.Assistants.Assistant, People.Person) -> Unit = { _, _ -> },
    ): Pair<List<People.Person>, Map<String, String>> = people.connect(assistants, onBound)
    suspend fun savedChat() = people.savedChat()
    suspend fun deletePeopleChat(id: String) = people.deleteChat(id)
    suspend fun markPeopleRead(id: String, seq: Long, localId: String?) = people.markRead(id, seq, localId)
    suspend fun sendPeopleMessage(
        sessionId: String, text: String, localId: String, replyTo: com.zenmerex.app.core.model.ReplyRef?,
        files: List<com.zenmerex.app.core.people.PeopleFiles.Ref>, forwardedFrom: String?, extra: Map<String, JsonElement>?,
    ) = people.send(sessionId, text, localId, replyTo, files, forwardedFrom, extra)
    suspend fun currentPeopleRow(sid: String, id: String) = people.currentRow(sid, id)
    suspend fun editPeopleMessage(sid: String, m: People.Message, text: String) = people.edit(sid, m, text)
    /** Whether [r] came from the server (it has the server's number). */
    fun relayRow(r: RawMessage): Boolean = r.seq > 0

    internal fun pendingGroupCreation(entry: JsonObject) = people.pendingCreation(entry)
    internal suspend fun finishGroupCreation(pendingId: String, pending: HappierPeople.Creation?) = people.finishCreation(pendingId, pending)

    /** Makes the group; kept in the settings first, so a creation cut off is finished later. */
    suspend fun createPeopleGroup(
        title: String, people: List<People.Person>, photo: GroupPhoto?, uuid: String, space: String?, bindings: Map<String, String>,
        profiles: Map<String, com.zenmerex.app.core.assistants.TeamProfiles.Profile>, connecting: List<String>,
    ) = this.people.createPending(HappierPeople.Creation(title, people, uuid, space, bindings), photo).also { made ->
        // The profiles picked in the team editor are kept for the new group, where pushTeamProfile reads them.
        if (profiles.isNotEmpty()) updateAccountSettings { s ->
            profiles.entries.fold(s) { acc, (key, p) -> com.zenmerex.app.core.assistants.TeamProfiles.with(acc, key, made.sessionId, p, System.currentTimeMillis()) }
        }
    }
    suspend fun addGroupMembers(sessionId: String, people: List<People.Person>): Map<String, String> =
        this.people.addMembers(sessionId, people, emptyMap()).left
    suspend fun addGroupMembers(
        sessionId: String, people: List<People.Person>, bindings: Map<String, String>,
        profiles: Map<String, com.zenmerex.app.core.assistants.TeamProfiles.Profile>, confirmedGenerations: Map<String, Int>,
    ) = this.people.addMembers(sessionId, people, bindings)
    suspend fun removeGroupMember(sessionId: String, id: String) = people.removeMember(sessionId, id)
    suspend fun setGroupAdmin(sessionId: String, id: String, admin: Boolean) = people.setAdmin(sessionId, id, admin)
    suspend fun renameGroup(sessionId: String, name: String) = people.rename(sessionId, name)
    suspend fun setGroupPhoto(sessionId: String, photo: GroupPhoto?) = people.setPhoto(sessionId, photo)
    suspend fun leaveGroup(sessionId: String) = people.leave(sessionId)
    suspend fun setGroupHistoryHidden(sessionId: String, hidden: Boolean) = people.hideHistory(sessionId, hidden)
    /** Which of [ids] the account may take back for everyone in the group: its own messages. */
    suspend fun allowedForEveryone(sessionId: String, ids: List<String>) = people.allowedForEveryone(sessionId, ids)
    /** How many times [id] joined the group. */
    suspend fun groupMemberGeneration(sessionId: String, id: String) = people.generation(sessionId, id)
    /** Whether the chat's assistant writes as the account. */
    suspend fun setWriteAsMe(id: String, on: Boolean) = updateMetadata(id) { JsonObject(it + ("writeAsMe" to JsonPrimitive(on))) }

    suspend fun uploadPeopleFile(sessionId: String, bytes: ByteArray, localId: String?) = people.uploadBytes(sessionId, bytes)
    suspend fun putPeopleFile(
        sessionId: String, file: File, localId: String?, slot: String, identity: String?,
        meta: com.zenmerex.app.core.people.PeopleFiles.Ref? = null, onProgress: (Long, Long) -> Unit = { _, _ -> },
    ) = people.putFile(sessionId, file, slot, identity, meta, onProgress)
    suspend fun resumePeopleFile(
        sessionId: String, localId: String?, slot: String, identity: String, progress: (Long, Long) -> Unit, needMeta: Boolean = false,
    ) = people.resume(sessionId, slot, identity, progress, needMeta)
    fun dropPeopleUploads(sessionId: String, localId: String) = people.dropUploads(sessionId, localId)
    suspend fun peopleFile(sessionId: String, ref: com.zenmerex.app.core.people.PeopleFiles.Ref) = people.bytes(sessionId, ref)
    suspend fun peopleFileTo(sessionId: String, ref: com.zenmerex.app.core.people.PeopleFiles.Ref, out: File, progress: (Long, Long) -> Unit = { _, _ -> }) =
        people.fileTo(sessionId, ref, out, progress)
    fun seedPreviewPeopleFile(place: String, bytes: ByteArray, name: String, mime: String?, kind: com.zenmerex.app.core.people.PeopleFiles.Kind, blob: String) =
        people.seedPreview(place, bytes, name, mime, kind, blob)

    // --- part 4: apps data ---

    /** Plans, tasks, games and tables, movies, achievements, automations, premium, usage ([HappierApps]). */
    internal val apps = HappierApps(this)
    val plans get() = apps.plans
    val setupPlans get() = apps.setupPlans
    val tasks get() = apps.tasks
    val games get() = apps.games
    val tables get() = apps.tables
    val allTables get() = apps.allTables
    val movies get() = apps.movies
    val movieCatalog get() = apps.movieCatalog
    val achievements get() = apps.achievements
    val achievementsVisible get() = apps.achievementsVisible
    val premium get() = apps.premium
    val grants get() = apps.grants
    val accounts get() = apps.accounts
    val usage get() = apps.usage
    val usageErrors get() = apps.usageErrors
    /** The nonces of the push checks as they come back over the socket. */
    val pushTests get() = apps.pushTests

    /** A scheduled prompt: into [existingSessionId], or into a new chat in [directory] on [machineId] with [agent]. */
    data class Automation(
        val id: String, val name: String, val schedule: Schedule, val enabled: Boolean, val nextRunAt: Long?,
        val existingSessionId: String?, val machineId: String?, val prompt: String?, val directory: String?, val agent: String?,
        /** The opened template (prompt, directory, agent); null when it does not open here. */
        val template: JsonObject?, val lastError: String?, val failureCount: Int,
    )

    data class AutomationRun(
        val id: String, val state: String, val scheduledAt: Long, val startedAt: Long?, val finishedAt: Long?,
        val sessionId: String?, val errorCode: String?, val errorMessage: String?,
    ) {
        val scheduledFor: Long get() = scheduledAt
    }

    sealed class Schedule {
        data class Cron(val expr: String, val timezone: String? = null) : Schedule()
        data class Interval(val everyMs: Long) : Schedule()
        data object Manual : Schedule()
    }

    suspend fun listAutomations() = apps.listAutomations()
    suspend fun automationRuns(id: String) = apps.automationRuns(id)
    fun automationRunSession(run: AutomationRun, a: Automation) = apps.runSession(run, a)
    suspend fun saveAutomation(
        id: String?, name: String, prompt: String, schedule: Schedule, existingSessionId: String?,
        machineId: String?, directory: String?, agent: String?, enabled: Boolean,
    ) = apps.saveAutomation(id, name, prompt, schedule, existingSessionId, machineId, directory, agent, enabled)
    suspend fun setAutomationEnabled(id: String, on: Boolean) = apps.setAutomationEnabled(id, on)
    suspend fun runAutomationNow(id: String) = apps.runAutomationNow(id)
    suspend fun deleteAutomation(id: String) = apps.deleteAutomation(id)
    fun linkFilm(item: com.zenmerex.app.core.movies.MovieItem, film: com.zenmerex.app.core.movies.FoundMovie) = apps.linkFilm(item, film)
    fun achievementInputs(state: com.zenmerex.app.core.achievements.AchievementState, all: Boolean = false) = apps.achievementInputs(state, all)
    suspend fun countAchievements() = apps.countAchievements()
    suspend fun publishAchievements(earned: List<com.zenmerex.app.core.achievements.Earned>) = apps.publishAchievements(earned)
    suspend fun tellAchievements(earned: List<com.zenmerex.app.core.achievements.Earned>) = apps.tellAchievements(earned)
    suspend fun noteAchievement(name: String, sessionId: String?) = apps.noteAchievement(name, sessionId)
    fun notePomodoro(id: String, endsAt: Long) = apps.notePomodoro(id, endsAt)
    suspend fun setAchievementsVisible(on: Boolean) = apps.setAchievementsVisible(on)
    suspend fun loadPremium() = apps.loadPremium()
    suspend fun grantPremium(id: String, until: Long?, badge: String?) = apps.grantPremium(id, until, badge)
    suspend fun revokePremium(id: String) = apps.revokePremium(id)
    suspend fun createBadgeCategory(label: String, color: String) = apps.createBadgeCategory(label, color)
    suspend fun updateBadgeCategory(id: String, label: String?, color: String?) = apps.updateBadgeCategory(id, label, color)
    suspend fun deleteBadgeCategory(id: String) = apps.deleteBadgeCategory(id)
    suspend fun refreshGrants() = grants.refreshOwn()
    fun usageFor(s: SessionInfo) = apps.usageFor(s)
    suspend fun refreshUsageIfStale(maxAgeMs: Long = 5 * 60_000L) = apps.refreshUsageIfStale(maxAgeMs)
    suspend fun getAccounts() = accounts
    suspend fun sendBugReport(
        form: JsonObject, parts: List<com.zenmerex.app.core.reports.BugReports.Part>, device: String, progress: (Long, Long) -> Unit,
    ) = apps.sendBugReport(form, parts, device, progress)
    suspend fun pushTest(nonce: String, token: String?) = apps.pushTest(nonce, token)
    /** Puts on [c] at the tables (an exclusive item with this account's grant for it). */
    suspend fun chooseLook(c: com.zenmerex.app.core.grants.Cosmetic) = apps.chooseLook(c)

    // --- chat control, voice, and what the desktop hooks into ---

    /** Codex review chats: marked and archived by [autoArchive]'s sweeps. */
    val guardianSessions = GuardianSessions(this)

    /** Work notices (assignments, plans) found in live rows of the current connection. */
    internal val liveWorkNotices = com.zenmerex.app.notify.LiveWorkNotices(creds.identity ?: serverUrl)
    @Volatile private var onWorkNotice: ((com.zenmerex.app.notify.WorkNotice) -> Unit)? = null
    fun setOnWorkNotice(handler: (com.zenmerex.app.notify.WorkNotice) -> Unit) { onWorkNotice = handler }

    /** Reads the profile again after a reconnect: a name or picture may have changed meanwhile. */
    suspend fun profileMayHaveChanged() { runCatching { loadProfile() } }

    /** A message the server took from this client: queued, scheduled. */
    data class AcceptedSend(val sessionId: String, val localId: String)
    private val _acceptedSends = kotlinx.coroutines.flow.MutableSharedFlow<AcceptedSend>(extraBufferCapacity = 64)
    val acceptedSends: kotlinx.coroutines.flow.SharedFlow<AcceptedSend> = _acceptedSends

    /** Brings a deleted people chat back when a message newer than its delete cut comes in. */
    val chatRevival = ChatRevival(RevivalRowsFetch(this), RevivalUpdate(this))

    /** Live rows that came in past a gap: chat -> the seqs not yet read. */
    private val holes = ConcurrentHashMap<String, LongRange>()

    /** The rows missed before a live row (a dropped event) read from the server; until then [holeAbove] names them. */
    private fun mendHole(sid: String, missing: LongRange) {
        holes.merge(sid, missing) { a, b -> minOf(a.first, b.first)..maxOf(a.last, b.last) }
        scope.launch {
            runCatching {
                val p = historyPage(sid, null, missing.first - 1, (missing.last - missing.first + 1).toInt().coerceIn(1, 500), true)
                p.rows.forEach { decryptRow(sid, it, true) }
                holes.computeIfPresent(sid) { _, h -> if (h.last <= missing.last) null else h }
            }
        }
    }

    /** The rows at or below [seq] that the live transcript of [sid] still misses; null when none. */
    fun holeAbove(sid: String, seq: Long): LongRange? = holes[sid]?.takeIf { it.first <= seq }

    /** Loads the page around [seq] into [reader]'s window; the error's text, or null once it is shown. */
    suspend fun showAround(sid: String, seq: Long, reader: Any?): String? = try {
        val t = flowOf(sid).value
        if (t.rows.values.none { it.seq <= seq } || t.minSeq > seq) {
            val older = historyPage(sid, seq + 1, null, PAGE / 2, true)
            val newer = historyPage(sid, null, seq, PAGE / 2, true)
            val rows = (older.rows + newer.rows).mapNotNull { decryptRow(sid, it, false) }
            flowOf(sid).update { cur -> cur.copy(window = ReadWindow(rows.associateBy { it.id }, emptyMap(), older.hasMore, (cur.window?.gen ?: 0) + 1, owner = reader)) }
        }
        null
    } catch (e: Exception) {
        if (e is kotlinx.coroutines.CancellationException) throw e
        e.message ?: e.toString()
    }

    /** What [reader] sees of [t]: its window, when it has one, else the live rows. */
    fun shownTo(t: Transcript, reader: Any?): Transcript = if (t.window != null && t.window.owner == reader) t.shown else t.copy(window = null)

    /** Lets go of the rows of every chat no one holds open (they are cached on disk); a line of what went, or null. */
    fun trimMemory(): String? {
        val idle = _transcripts.keys.filter { !holds.containsKey(it) }
        for (sid in idle) { saveTranscript(sid); sealedRows.remove(sid); _transcripts[sid]?.value = Transcript() }
        return if (idle.isEmpty()) null else "client: ${idle.size} closed transcripts"
    }

    /** A line for the memory journal: what the client holds. */
    fun memoryLine(): String =
        "client chats=${_sessions.value.size} transcripts=${_transcripts.size} rows=${_transcripts.values.sumOf { it.value.rows.size }} open=${holds.size}"

    /** Wakes [outbox] each time the socket is back on line, so what waits goes out. */
    suspend fun watchOutbox(outbox: com.zenmerex.app.core.outbox.OutboxSender) {
        connection.collect { if (it == ConnState.Connected) outbox.onConnectivity() }
    }

    /** Media rows of a chat, paged from the server and kept in the cache. */
    fun mediaIndex(sid: String): com.zenmerex.app.core.people.ChatMediaIndex = mediaIndexes.getOrPut(sid) {
        com.zenmerex.app.core.people.ChatMediaIndex(
            sid,
            { before, after, limit -> historyPage(sid, before, after, limit, true).let { com.zenmerex.app.core.people.ChatMediaIndex.Page(it.rows, it.hasMore) } },
            { row -> decryptRow(sid, row, false) },
            { rows -> rows.filter { r -> com.zenmerex.app.core.model.AttachmentRef.parse(r.body["meta"]).isNotEmpty() || r.body["content"]["type"].str in MEDIA_TYPES }.map { it.id }.toSet() },
            { People.deleted(_settings.value)[sid]?.upTo ?: 0L },
            { readCache("media/$sid.json") }, { writeCache("media/$sid.json", it) },
        )
    }
    private val mediaIndexes = ConcurrentHashMap<String, com.zenmerex.app.core.people.ChatMediaIndex>()

    // The chat's agent: plan mode, helpers, goals, runs, control, holds.

    suspend fun setPlanFirst(id: String, on: Boolean) = updateMetadata(id) { com.zenmerex.app.core.model.PlanFirst.apply(it, on, System.currentTimeMillis()) }

    suspend fun setSubagents(id: String, on: Boolean) =
        updateMetadata(id) { JsonObject(it + (com.zenmerex.app.core.model.Subagents.META to jsonOf("allowed" to on, "at" to System.currentTimeMillis()))) }

    /** Sets the agent's goal: its objective, status ("active", "paused") and token budget. */
    suspend fun setGoal(id: String, objective: String? = null, status: String? = null, tokenBudget: Long? = null, clearTokenBudget: Boolean = false) {
        sessionRpc(id, "goal.set", jsonOf("objective" to objective, "status" to status, "tokenBudget" to tokenBudget, "clearTokenBudget" to clearTokenBudget))
    }

    suspend fun clearGoal(id: String) { sessionRpc(id, "goal.clear", jsonOf()) }

    /** The agent's terminal hands control back to the app. */
    suspend fun takeControl(id: String) { sessionRpc(id, "takeControl", jsonOf()) }

    /** Starts a helper run of [agent] on [text] in the chat; the run's id. */
    suspend fun startRun(id: String, agent: String, intent: String, text: String, permissionMode: String, bindings: JsonObject? = null): String? =
        sessionRpc(id, "run.start", jsonOf("agent" to agent, "intent" to intent, "text" to text, "permissionMode" to permissionMode, "bindings" to bindings), 60_000)["runId"].str

    suspend fun stopRun(id: String, runId: String) { sessionRpc(id, "run.stop", jsonOf("runId" to runId)) }

    /** Hands a session that runs outside the app on [machineId] to a new chat; the chat's id. */
    suspend fun adoptNativeSession(machineId: String, n: NativeSession): String {
        val s = createSession("native:${n.providerId}:${n.remoteSessionId}", jsonOf(
            "machineId" to machineId, "path" to n.directory, "host" to machines.value[machineId]?.host, "flavor" to n.providerId,
            "name" to n.title, "direct" to true, "native" to jsonOf("providerId" to n.providerId, "remoteSessionId" to n.remoteSessionId, "source" to n.source),
        ))
        val key = (s.cipher as? ContentCipher.Aes)?.key ?: throw ChatKeyNotReadyException(s.id)
        machineRpc(machineId, "daemon.directSessions.adopt", jsonOf(
            "sessionId" to s.id, "dataKey" to B64.enc(key), "directory" to n.directory, "providerId" to n.providerId,
            "remoteSessionId" to n.remoteSessionId, "source" to n.source,
        ), 60_000)
        return s.id
    }

    /** Ends a pause: the hold is dropped and the agent is asked to go on. */
    suspend fun resumeFromPause(id: String) {
        updateMetadata(id) { JsonObject(it - com.zenmerex.app.core.model.ChatHold.META) }
        enqueue(id, com.zenmerex.app.core.model.UsageReset.PAUSE_TEXT, Delivery.Send, localId = com.zenmerex.app.core.model.UsageReset.PAUSE_PREFIX + UUID.randomUUID())
    }

    /** Until when a usage limit holds the chat's messages back (its reset and a margin); null when none does. */
    fun limitHoldUntil(sessionId: String, now: Long = System.currentTimeMillis()): Long? {
        val s = _sessions.value[sessionId] ?: return null
        val hold = com.zenmerex.app.core.model.ChatHold.of(s.metadata)?.takeIf { it.reason == "usage_limit" }
        if (hold == null && s.usageLimitIssue == null) return null
        val until = hold?.until ?: com.zenmerex.app.core.model.UsageReset.estimate(s.usageLimitIssue, usageFor(s), now)
        return until?.takeIf { it > now }?.plus(com.zenmerex.app.core.model.UsageReset.MARGIN_MS)
    }

    /** Whether the chat's usage-limit failure goes on by itself: the account opted in and its reset is near. */
    fun continuesByItself(s: SessionInfo): Boolean =
        _settings.value?.get(com.zenmerex.app.core.model.UsageReset.SETTING_KEY).bool == true &&
            s.usageLimitIssue?.let { com.zenmerex.app.core.model.UsageReset.autoContinues(it, usageFor(s)) } == true

    suspend fun setAutoContinueAfterLimit(on: Boolean) {
        updateAccountSettings { JsonObject(it + (com.zenmerex.app.core.model.UsageReset.SETTING_KEY to JsonPrimitive(on))) }
    }

    /** Drops the continuations scheduled for after the usage limit's reset. */
    suspend fun cancelContinuation(id: String) {
        refreshScheduled(id)
        for (item in scheduled(id).value) if (item.trigger == "usage_reset" && item.status == "scheduled") cancelScheduled(id, item.localId)
    }

    // Queued messages the agent has not taken cleanly.

    /** Asks the server to hand the queued message over the way [action] says ("send_now", "pause", ...). */
    suspend fun setPendingAction(sid: String, localId: String, action: String) {
        put("/v1/sessions/$sid/pending/" + URLEncoder.encode(localId, "UTF-8"), jsonOf("requestedAction" to action))
        refreshPending(sid)
    }

    /** Hands a blocked message to the agent again. */
    suspend fun retryBlockedPending(sid: String, item: PendingItem) {
        post("/v1/sessions/$sid/pending/" + URLEncoder.encode(item.localId, "UTF-8") + "/retry")
        refreshPending(sid)
    }

    /** Hides a failed delivery that the agent may have taken after all: it stays out of the queue. */
    suspend fun dismissPendingDelivery(sid: String, localId: String) {
        post("/v1/sessions/$sid/pending/" + URLEncoder.encode(localId, "UTF-8") + "/dismiss")
        refreshPending(sid)
    }

    /** Queues a blocked message's text again under a new id and drops the old one. */
    suspend fun resendPendingAsNew(sid: String, localId: String) {
        val item = pending(sid).value.firstOrNull { it.localId == localId } ?: refreshPending(sid).let { pending(sid).value.first { it.localId == localId } }
        val meta = item.raw["meta"].obj.orEmpty() - "sentFrom" - "displayText" - "intent"
        enqueue(sid, item.text, Delivery.Send, meta = meta)
        dismissPendingDelivery(sid, localId)
    }

    // Voice.

    /** The account server's speech recognition, used with the account's token. */
    fun happierSttConfig(): SttConfig? = if (isPreview) null else SttConfig("$serverUrl/stt/v1", token, null)

    /** Recognised voice messages, kept on this device. */
    val voiceTranscripts = com.zenmerex.app.core.voice.VoiceTranscripts(
        File(cacheDir ?: File(System.getProperty("java.io.tmpdir"), "zenmerex-voice"), "voice-transcripts.json"))

    /** The owner's voice sample and the machines that have it, as the machines publish them in kv. */
    suspend fun voiceSampleRecords(): Map<String, JsonElement?> =
        HappierAccountKv(this).list(com.zenmerex.app.core.voice.MachineVoices.ACCOUNT_PREFIX).associate { r ->
            r.key to runCatching { HJson.parseToJsonElement(B64.dec(r.value).decodeToString()) }.getOrNull()
        }

    /** Installs the voices module on [machineId]. */
    suspend fun voicesModule(machineId: String) = com.zenmerex.app.core.update.NodeModules.install(this, machineId, "voices")

    companion object {
        /** Account settings key of the pinned chats: `{sessionId: pinnedAtMs}`. */
        const val PINS_KEY = "homeagentSessionPinsV1"
        private const val PAGE = 100
        private const val CACHED_ROWS = 500
        private val MEDIA_TYPES = setOf("image", "file", "audio", "video", "voice")

        /** The block that tells the agent where the files sent with a message are. */
        fun attachmentsBlock(files: List<UploadedFile>): String =
            "Attachments: open and analyze these files before answering.\n[attachments]\n" +
                files.joinToString("\n") { "- ${it.path}" } + "\n[/attachments]"

        /** The message meta that lists the files sent with it (`attachments.v1`, read by `AttachmentRef.parse`). */
        fun attachmentsMeta(files: List<UploadedFile>): Map<String, JsonElement> = mapOf(
            "happier" to jsonOf("kind" to "attachments.v1", "payload" to jsonOf("attachments" to files.map {
                jsonOf("name" to it.name, "path" to it.path, "mimeType" to it.mimeType, "sizeBytes" to it.sizeBytes, "sha256" to it.sha256)
            })),
        )

        /** [meta] plus the skills the message asks for, by name. */
        fun withSkills(meta: Map<String, JsonElement>, skills: List<Skill>): Map<String, JsonElement> =
            if (skills.isEmpty()) meta else meta + ("skills" to JsonArray(skills.map { JsonPrimitive(it.name) }))
    }
}

/** Searches a chat's whole history on the server (at most 5 000 rows) for [terms]. */
internal suspend fun searchSessionRows(client: HappierClient, sid: String, terms: List<String>, results: MutableList<HappierClient.SearchHit>) {
    var after = 0L
    repeat(10) {
        val (rows, more) = runCatching { client.fetchRows(sid, after, null, 500) }.getOrNull() ?: return
        client.matchRows(sid, rows, terms, results)
        if (!more || rows.isEmpty()) return
        after = rows.last().seq
    }
}
