/*
 * Sniffs picture types, reloads names after a reconnect, and keeps the people side of the client:
 * who the account knows, its chats with them, groups, and the chats' files. HappierPeople keeps
 * every looked-up person in one state flow and derives friends, key cards, photos, avatars and
 * descriptions from it, all started eagerly in the client's scope. Server answers pass through
 * People's parsers and reach that state through remember or refresh. Each chat is opened with a
 * fresh data key sealed per member, and group metadata changes go through a versioned retry loop.
 * Files are sealed, then sent and fetched in pieces that resume from the server's or the disk's
 * offset. Pending group creations and owed member cards wait in account settings until they are
 * finished.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.ContentCipher
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.Reactions
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.net.HttpException
import com.zenmerex.app.core.people.AssistantTeams
import com.zenmerex.app.core.people.FriendInvite
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.people.PeopleGroups
import com.zenmerex.app.core.people.PeopleKeys
import com.zenmerex.app.core.people.PeopleSearch
import java.io.File
import java.io.RandomAccessFile
import java.net.URLEncoder
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** "image/jpeg" or "image/png" by the first bytes of [b]; null for anything else. */
internal fun pictureMime(b: ByteArray): String? = when {
    b.size > 3 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() && b[2] == 0xFF.toByte() -> "image/jpeg"
    b.size > 8 && b.copyOf(8).contentEquals(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)) -> "image/png"
    else -> null
}

/** After a reconnect: the people and their names again. */
internal suspend fun reconnectNames(client: HappierClient) {
    // Any failure is swallowed, leaving people and names as they were; refresh is what reloads
    // both.
    runCatching { client.friends() }
}

/**
 * The people side of [HappierClient]: friends and requests, person records with their key cards,
 * people chats (direct and group) sealed with the chat's data key, which is sealed to every
 * member, and the chats' files, sealed here ([PeopleFiles]) and kept by the server as opaque
 * blobs. Wire shapes: the header of `stubs/server/routes/people.js`.
 */
internal class HappierPeople(private val client: HappierClient) {
    /** Everyone looked up, by id; [friends] are those in a relation to the account. */
    private val known = MutableStateFlow<Map<String, People.Person>>(emptyMap())
    /** The account's own record as the others see it (its key card). */
    private val own = MutableStateFlow<People.Person?>(null)
    /**
     * Display name by person id. This class adds or replaces entries through remember, refresh and
     * noteGone, and never removes any.
     */
    val names = MutableStateFlow<Map<String, String>>(emptyMap())
    val version = MutableStateFlow(0)

    /**
     * refresh marks people missing from the server's list as None instead of dropping them, so
     * they leave this list but stay in known. Eager sharing keeps value current without any
     * collector.
     */
    val friends: StateFlow<List<People.Person>> =
        known.map { m -> m.values.filter { it.relation != People.Relation.None } }.stateIn(client.scope, SharingStarted.Eagerly, emptyList())
    /**
     * Only valid cards are exposed; a person with an invalid card has no entry.
     */
    val cards: StateFlow<Map<String, PeopleKeys.Card>> = known.map { cardsOf(it) }.stateIn(client.scope, SharingStarted.Eagerly, emptyMap())
    /**
     * Null while the own record is unloaded or its card is invalid.
     */
    val myCard: StateFlow<PeopleKeys.Card?> = own.map { it?.card?.takeIf { c -> c.valid } }.stateIn(client.scope, SharingStarted.Eagerly, null)
    /**
     * The own profile's photos are added last, so they replace a known entry with the same id.
     * Every URL goes through People.reachableUrl with the client's server URL.
     */
    val photos: StateFlow<Map<String, List<People.Photo>>> = combine(known, client._profileRaw) { m, profile ->
        val reach = { p: People.Photo -> p.copy(url = People.reachableUrl(p.url, client.serverUrl)) }
        m.mapValues { (_, p) -> p.photos.map(reach) } + listOfNotNull(People.parseProfile(profile)?.let { it.id to it.photos.map(reach) })
    }.stateIn(client.scope, SharingStarted.Eagerly, emptyMap())
    /**
     * A person's first photo is the avatar; people without photos have no entry.
     */
    val avatars: StateFlow<Map<String, String>> =
        photos.map { m -> m.mapNotNull { (id, list) -> list.firstOrNull()?.let { id to it.url } }.toMap() }.stateIn(client.scope, SharingStarted.Eagerly, emptyMap())
    val descriptions: StateFlow<Map<String, String>> =
        known.map { m -> m.mapNotNull { (id, p) -> p.description?.let { id to it } }.toMap() }.stateIn(client.scope, SharingStarted.Eagerly, emptyMap())

    /**
     * Without a cache directory the search runs with no store.
     */
    val search = PeopleSearch(client.scope, client.cacheDir?.let { PeopleStore(File(it, "people-search"), client) }, PeopleSearchSource(People, client))

    /**
     * Without a cache directory, a new temporary directory is created once per instance. A kept
     * upload can then be resumed only within that instance.
     */
    private val transfers by lazy { PeopleTransfers(client.cacheDir?.let { File(it, "people-transfers") } ?: Files.createTempDirectory("people-transfers").toFile()) }
    private val pictures = PeopleBlobCache(client.cacheDir?.let { File(it, "people-pictures") })
    /**
     * Preview file bytes keyed by "place/blob". seedPreview fills this map and fileTo reads it in
     * preview mode.
     */
    private val previewFiles = ConcurrentHashMap<String, ByteArray>()

    /**
     * Server updates reload friends and feed new people-chat rows to search, and every positive
     * sessionsRefreshes value reloads too, with failures ignored. collectLatest cancels a running
     * creation worker when the pending set changes; preview mode runs none.
     */
    init {
        client.onUpdate("people-friends") { refresh() }
        client.onUpdate("new-message") { body -> offer(body) }
        client.scope.launch { client.sessionsRefreshes.collect { if (it > 0) runCatching { refresh() } } }
        client.scope.launch {
            PendingGroupKeysFlow(client._settings.filterNotNull(), client).distinctUntilChanged()
                .collectLatest { if (it.isNotEmpty() && !client.isPreview) PendingGroupCreationsWorker(client)(it) }
        }
    }

    /**
     * Prefers the loaded account id, then the credential identity. Throws when neither exists, so
     * every caller fails early when signed out.
     */
    private val myId: String get() = client._me.value?.id ?: client.creds.identity ?: error("not signed in")

    private fun cardsOf(m: Map<String, People.Person>) = m.mapNotNull { (id, p) -> p.card?.takeIf { it.valid }?.let { id to it } }.toMap()

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * The server's record replaces the old one whole, relation included, and is returned for
     * chaining.
     */
    private fun remember(p: People.Person): People.Person {
        known.update { it + (p.id to p) }
        names.update { it + (p.id to p.name) }
        return p
    }

    /**
     * Throws when the answer lacks a person. HTTP errors propagate, which noteGone relies on to
     * spot a 404.
     */
    private suspend fun person(id: String): People.Person =
        People.parsePerson(client.get("/v1/zenmerex/people/" + enc(id))["person"]) ?: error("no person in the answer")

    // --- friends ---

    /** Reloads the people in a relation to the account, its own card, and pins the new cards. */
    suspend fun refresh(): List<People.Person> {
        // Preview returns the current list without the network. The list is fetched first, so a
        // failure there changes nothing; a failure loading the own record is ignored.
        if (client.isPreview) return friends.value
        val list = client.get("/v1/zenmerex/people")["people"].arr.orEmpty().mapNotNull(People::parsePerson)
        runCatching { own.value = person(myId) }
        // Example: known {a Friend, b Friend} and a list holding only a leaves b with relation
        // None and a with the server's record.
        known.update { old -> old.mapValues { (_, p) -> p.copy(relation = People.Relation.None) } + list.associateBy { it.id } }
        names.update { it + list.associate { p -> p.id to p.name } }
        // Account settings are written only when newPins returns something.
        val fresh = PeopleKeys.newPins(cardsOf(known.value), PeopleKeys.pins(client._settings.value))
        if (fresh.isNotEmpty()) client.updateAccountSettings { PeopleKeys.withPins(it, fresh) }
        return list
    }

    /**
     * Throws when the answer has no person; otherwise the record is remembered with its new
     * relation.
     */
    suspend fun addFriend(id: String): People.Person =
        remember(People.parsePerson(client.post("/v1/zenmerex/people/${enc(id)}/friend")["person"]) ?: error("no person in the answer"))

    suspend fun removeFriend(id: String) {
        // An answer without a person leaves the local record as it was.
        People.parsePerson(client.delete("/v1/zenmerex/people/${enc(id)}/friend")["person"])?.let(::remember)
    }

    suspend fun block(id: String, name: String) {
        // The server call comes first, so if it fails the settings stay unchanged. The settings
        // keep the given name and the known key (null when unknown), then refresh reloads
        // relations.
        client.post("/v1/zenmerex/people/${enc(id)}/block")
        client.updateAccountSettings { People.withBlocked(it, id, true, name, known.value[id]?.key) }
        refresh()
    }

    suspend fun unblock(id: String) {
        // Same order as block: server, settings, then refresh.
        client.delete("/v1/zenmerex/people/${enc(id)}/block")
        client.updateAccountSettings { People.withBlocked(it, id, false) }
        refresh()
    }

    suspend fun addByCard(card: FriendInvite.Card): HappierClient.FriendScan {
        // Checked in order: not expired, a key present, not the account's own key (compared in
        // normalized form). Each failure throws IllegalStateException with the message shown.
        check(!card.expired()) { "Приглашение устарело — попросите у друга новое" }
        val id = PeopleKeys.normalize(card.key) ?: error("В приглашении нет ключа")
        check(id != PeopleKeys.normalize(myId)) { "Это ваше собственное приглашение" }
        return HappierClient.FriendScan.Added(addFriend(id))
    }

    /** The account's own card for a friend link: its key, name and this server. */
    suspend fun inviteCard(): FriendInvite.Card {
        val me = profile()
        // Falls back to the raw id when normalize gives null. Trailing slashes are trimmed from
        // the server URL.
        return FriendInvite.Card(PeopleKeys.normalize(myId) ?: myId, me.name, me.username, listOf(FriendInvite.Home(relay = client.serverUrl.trimEnd('/'))))
    }

    suspend fun createInvite(note: String): Pair<String, Long> {
        val r = client.post("/v1/zenmerex/invites", jsonOf("note" to note))
        // expiresAt is 0 when the answer lacks it, and a missing code throws.
        return (r["code"].str ?: error("no code in the answer")) to (r["expiresAt"].long ?: 0L)
    }

    /** The invite codes the account gave out; null when the server hands out none. */
    suspend fun invites(): List<Invites.Invite>? = try {
        client.get("/v1/zenmerex/invites")["invites"].arr.orEmpty().mapNotNull(Invites::parse)
    } catch (e: HttpException) {
        // Only a 404 means the server hands out no invites; other HTTP errors propagate.
        if (!e.isNotFound()) throw e
        null
    }

    /** Looks up the members shown by id; an account the server no longer has is named as gone. */
    suspend fun noteGone(ids: List<String>) {
        if (client.isPreview) return
        // Ids already known are skipped. A 404 puts GONE_NAME into names but not into known, so a
        // later call asks again. Any other error stops the loop, keeping earlier lookups.
        for (id in ids.filter { it !in known.value }) {
            try {
                remember(person(id))
            } catch (e: HttpException) {
                if (!e.isNotFound()) throw e
                names.update { it + (id to People.GONE_NAME) }
            }
        }
    }

    // --- own assistants ---

    /** The claim [friend] (a bot) posted in the chat with the account that it is the assistant of [key]; null when there is none. */
    suspend fun claimIn(friend: People.Person, key: String): String? {
        // Null when there is no chat with the friend. The rows passed on are the open transcript's
        // plus the latest 200 fetched from the server.
        val chat = People.chatWith(client._sessions.value.values, friend.id) ?: return null
        val rows = client.transcripts[chat.id]?.value?.rows?.values.orEmpty() + client.fetchLatestRows(chat.id, 200)
        return People.claimFrom(rows, friend.id, friend.card?.takeIf { it.valid }, key)
    }

    /** Keeps [personId] as the account's own assistant, with the bot's [claim]. */
    suspend fun link(personId: String, claim: String?) {
        // directory(null) has no chat members, so the key comes from known cards, pins and the own
        // card. Throws when the key is unknown.
        val key = directory(null).keyOf[personId] ?: error("Ключ этого человека неизвестен")
        client.updateAccountSettings { People.withMyAssistant(it, personId, key, claim = claim) }
    }

    /**
     * Each of [assistants] as a person: its bot among the friends, or one its computer makes and
     * the account befriends. The bots, and by assistant name why the others failed.
     */
    suspend fun connect(
        assistants: List<Assistants.Assistant>, onBound: (Assistants.Assistant, People.Person) -> Unit,
    ): Pair<List<People.Person>, Map<String, String>> {
        // refresh runs first, so friendsNow reflects the server, and only the Friend relation
        // counts.
        val friendsNow = refresh().filter { it.relation == People.Relation.Friend }.associateBy { it.id }
        val missing = AssistantTeams.toConnect(assistants, client._settings.value, friendsNow.keys).toSet()
        val bots = ArrayList<People.Person>()
        val failed = LinkedHashMap<String, String>()
        for (a in assistants) {
            try {
                // For an assistant already connected, the bot id comes from settings. A missing
                // avatar key, bot id or friend throws here and is recorded as that assistant's
                // failure.
                val bot = if (a in missing) connectOne(a) else friendsNow.getValue(People.myAssistantBot(client._settings.value, Assistants.avatarKey(a.session)!!)!!)
                bots += bot
                onBound(a, bot)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Keyed by assistant name in assistant order; two assistants with one name keep
                // the last error.
                failed[a.name] = ErrorText.of(e, "Не подключён")
            }
        }
        return bots to failed
    }

    /** Asks [a]'s computer for its bot, befriends it and keeps it as the account's assistant. */
    private suspend fun connectOne(a: Assistants.Assistant): People.Person {
        // Machine, folder key and the own valid card are all checked before the machine is
        // contacted.
        val machine = a.session.machineId ?: error("У ассистента нет компьютера")
        val key = Assistants.avatarKey(a.session) ?: error("У ассистента нет папки")
        val ownKey = own.value?.card?.takeIf { it.valid }?.key ?: error("У аккаунта нет ключа для переписки")
        val c = AssistantTeams.connected(client.machineRpc(machine, AssistantTeams.CONNECT,
            jsonOf("assistant" to key, "name" to a.name, "owner" to myId, "ownerKey" to ownKey), AssistantTeams.CONNECT_TIMEOUT_MS))
        val bot = addFriend(c.id)
        // The key from the machine's answer wins over the one on the server's record.
        val botKey = c.key ?: bot.key ?: error("У ${bot.name} нет ключа")
        client.updateAccountSettings { People.withMyAssistant(it, bot.id, botKey, assistant = key, claim = c.claim) }
        return bot
    }

    // --- keys ---

    fun directory(s: SessionInfo?): PeopleKeys.Directory = PeopleKeys.directory(
        cardsOf(known.value), PeopleKeys.pins(client._settings.value), People.members(s?.metadata),
        client._me.value?.id ?: client.creds.identity, own.value?.card?.takeIf { it.valid },
    )

    fun keyChanges(): Map<String, PeopleKeys.Changed> = PeopleKeys.changes(cardsOf(known.value), PeopleKeys.pins(client._settings.value))

    fun serviceHistory(s: SessionInfo): List<PeopleKeys.HistoricalAuthor> = PeopleKeys.serviceHistory(s.metadata, directory(s))

    /** Signs with the account's content key when its card and the chat's id are known. */
    private fun signing(s: SessionInfo, localId: String): People.Signing? {
        // Null when the own card is invalid or the chat id can't be derived; the caller then posts
        // an unsigned record.
        val card = own.value?.card?.takeIf { it.valid } ?: return null
        val chat = PeopleKeys.chatIdOf(s.metadata, directory(s)) ?: return null
        // The signer pairs the card key with this device's machine key.
        return People.Signing(chat, localId, PeopleKeys.Signer(card.key, client.creds.machineKey))
    }

    private suspend fun profile(): People.Profile {
        // Loads the profile only when none is held yet, and throws if it still fails to parse.
        if (client._profileRaw.value == null) client.loadProfile()
        return People.parseProfile(client._profileRaw.value) ?: error("the profile did not load")
    }

    private suspend fun myMember(): People.Member {
        // A failed lookup is ignored and preview mode never asks, so the member may carry no card.
        if (own.value == null && !client.isPreview) runCatching { own.value = person(myId) }
        return People.member(profile(), own.value?.card)
    }

    // --- chats ---

    private suspend fun session(sid: String): SessionInfo =
        client._sessions.value[sid] ?: client.refreshSession(sid) ?: error("Чат не найден")

    /** The data key sealed to each person's content key; people without one are left out. */
    private fun envelopes(dataKey: ByteArray, people: List<People.Person>): Map<String, String> = people.mapNotNull { p ->
        p.contentPublicKey?.let { p.id to B64.enc(Crypto.sealDataKeyEnvelope(dataKey, B64.dec(it))) }
    }.toMap()

    /**
     * Server reasons are mapped to display text, with any unknown reason taking the not-a-friend
     * text. People with no sealed key are then added. Example: left {b: "blocked"} and c without a
     * content key give b blocked and c no key. An id in both takes the no-key text.
     */
    private fun reasons(left: JsonElement?, people: List<People.Person>, sealed: Map<String, String>): Map<String, String> =
        left.obj.orEmpty().mapValues { (_, why) ->
            when (why.str) {
                "blocked" -> "заблокирован"
                "no-account" -> "аккаунт удалён"
                else -> "не в друзьях"
            }
        } + people.filter { it.id !in sealed }.associate { it.id to "нет ключа для переписки" }

    /** Opens (or finds, by [tag]) a people chat with [people]; its id and who was left out, and why. */
    private suspend fun open(tag: String, kind: String, metadata: JsonObject, people: List<People.Person>): Pair<String, Map<String, String>> {
        // A new 32-byte data key is drawn on every call.
        val dataKey = Crypto.randomBytes(32)
        val sealed = envelopes(dataKey, people)
        // Besides each member's envelope, the account's own copy is sealed with its own keys, and
        // the metadata is encrypted with the data key.
        val r = client.post("/v1/zenmerex/people-chats", jsonOf(
            "tag" to tag, "kind" to kind, "metadata" to ContentCipher.Aes(dataKey).encrypt(metadata),
            "keys" to sealed + (myId to client.keys.sealDataKey(dataKey)),
        ))
        val sid = r["session"]["id"].str ?: error("no chat in the answer")
        // Loads the session so that session(sid) and _sessions find it right after.
        client.refreshSession(sid)
        return sid to reasons(r["left"], people, sealed)
    }

    suspend fun chatWith(person: People.Person): String {
        // An existing chat is reused before the person's key is checked.
        People.chatWith(client._sessions.value.values, person.id)?.let { return it.id }
        checkNotNull(person.contentPublicKey) { "У ${person.name} нет ключа для переписки" }
        val me = myMember()
        val (sid, left) = open(People.chatTag(me.id, person.id), "direct", People.chatMetadata(me, People.member(person)), listOf(person))
        // The chat already exists on the server at this point, yet a left-out person still throws.
        left[person.id]?.let { error("Чат с ${person.name} не открылся: $it") }
        return sid
    }

    /** The account's own «Избранное» chat, made on first use. */
    suspend fun savedChat(): String {
        // The stored id counts only while that session is still listed. Otherwise a new saved chat
        // is made and its id stored.
        People.savedChatId(client._settings.value)?.takeIf { it in client._sessions.value }?.let { return it }
        val me = myMember()
        val s = client.createSession(People.savedTag(me.id), People.savedMetadata(me))
        client.updateAccountSettings { People.withSavedChat(it, s.id) }
        return s.id
    }

    /** Hides the chat up to its last message; a newer one brings it back. */
    suspend fun deleteChat(id: String) {
        // Uses seq 0 when the session isn't loaded.
        val upTo = client._sessions.value[id]?.seq ?: 0L
        client.updateAccountSettings { People.withDeleted(it, id, upTo) }
    }

    suspend fun markRead(sid: String, seq: Long, localId: String?) {
        // Local read state is set first, then the server's; localId may be null.
        client.markRead(sid, seq)
        client.post("/v1/zenmerex/people-chats/$sid/read", jsonOf("seq" to seq, "localId" to localId))
    }

    private suspend fun post(sid: String, localId: String, body: JsonObject): RawMessage? {
        // The body is sealed with the chat's cipher. The server's echo is decrypted, passing
        // whether a transcript is open for this chat.
        val r = client.post("/v1/zenmerex/people-chats/$sid/messages", jsonOf("localId" to localId, "content" to client.seal(sid, body)))
        return r["message"].obj?.let { client.decryptRow(sid, it, client.transcripts.containsKey(sid)) }
    }

    suspend fun send(
        sid: String, text: String, localId: String, replyTo: ReplyRef?, files: List<PeopleFiles.Ref>,
        forwardedFrom: String?, extra: Map<String, JsonElement>?,
    ): RawMessage? {
        // The timestamp comes from the device clock, and the signature is bound to localId.
        val record = People.messageRecord(myMember(), text, System.currentTimeMillis(), replyTo, files, signing(session(sid), localId), forwardedFrom, extra.orEmpty())
        return post(sid, localId, record)
    }

    /** The account's reaction [emoji] (null: taken back) to [m]. */
    suspend fun react(sid: String, m: People.Message, emoji: String?) {
        // One random id serves as the post's local id, the record's id and the signing id.
        val id = UUID.randomUUID().toString()
        val me = myMember()
        post(sid, id, Reactions.record(emoji, Reactions.Target(m.id, m.localId, m.seq), me.id, me.name, id, signing(session(sid), id)))
    }

    /**
     * Looks in the open transcript first, then the latest 200 rows; older messages give null.
     */
    suspend fun currentRow(sid: String, id: String): RawMessage? =
        client.transcript(sid).value.rows[id] ?: client.fetchLatestRows(sid, 200).firstOrNull { it.id == id }

    /** [m] with [text] in place of its text, re-signed, for every member (the server's answer). */
    suspend fun edit(sid: String, m: People.Message, text: String): com.zenmerex.app.core.people.MessageChanges.EditAnswer {
        // Throws when the row can't be found. The record is re-signed only when the message has a
        // localId, and the row's revision is sent with the edit.
        val row = currentRow(sid, m.id)
        val body = row?.body ?: error("Сообщение не найдено")
        val record = People.editedRecord(body, text, System.currentTimeMillis(), m.localId?.let { signing(session(sid), it) })
        return client.postMessageChangeEdit(com.zenmerex.app.core.people.MessageChanges.Edit(sid, m.id, record, row.rowRevision, client.cipherOf(sid)))
    }

    /** A new row of a people chat goes into the search index. */
    private fun offer(body: JsonObject) {
        // Updates without a sid, or for chats that People.isChat rejects, are ignored.
        val sid = body["sid"].str ?: return
        if (client._sessions.value[sid]?.let(People::isChat) != true) return
        body["message"].obj?.let { client.decryptRow(sid, it, false, false) }?.let { search.offer(sid, it) }
    }

    // --- groups ---

    /** A group event («created», «added», ...) into the chat's history, signed when it can be. */
    private suspend fun service(sid: String, kind: String, targets: List<Pair<String, Boolean>> = emptyList(), title: String? = null) {
        // A fresh random id is used as in react, and the author name comes from myMember.
        val id = UUID.randomUUID().toString()
        post(sid, id, PeopleGroups.serviceRecord(id, kind, myId, myMember().name, targets, title, signing(session(sid), id)))
    }

    /** Applies [change] to the group's metadata in every member's copy, again on a newer one after a conflict. */
    private suspend fun changeMeta(sid: String, change: (JsonObject) -> JsonObject) {
        // Up to five tries. Each reads the session afresh, applies change to its current metadata
        // and sends the version it read. A 409 refreshes and retries, and other errors propagate.
        // change may run several times, so it must build only from its argument.
        repeat(5) {
            val s = session(sid)
            try {
                client.post("/v1/zenmerex/people-chats/$sid/metadata", jsonOf(
                    "metadata" to client.seal(sid, change(s.metadata ?: JsonObject(emptyMap()))), "expectedVersion" to s.metadataVersion))
                client.refreshSession(sid)
                return
            } catch (e: HttpException) {
                if (e.code != 409) throw e
                client.refreshSession(sid)
            }
        }
        error("Группа всё время меняется — не сохранено")
    }

    /** Marks the bots of [bindings] as the account's assistants, with the owner's signed link. */
    private fun withBindings(meta: JsonObject, bindings: Map<String, String>, name: String): JsonObject {
        // Without a valid own card the metadata is returned unchanged.
        val card = own.value?.card?.takeIf { it.valid } ?: return meta
        val signer = PeopleKeys.Signer(card.key, client.creds.machineKey)
        val dir = directory(null)
        // Only the keys of bindings are used. Bots with no known key are skipped, and each signed
        // text links the bot's key to the account's card key.
        return bindings.keys.fold(meta) { m, bot ->
            val key = dir.keyOf[bot] ?: return@fold m
            PeopleGroups.withAssistant(m, bot, myId, name, signer.sign(PeopleKeys.linkText(key, card.key)), People.myAssistantClaim(client._settings.value, bot))
        }
    }

    suspend fun createGroup(
        title: String, people: List<People.Person>, photo: HappierClient.GroupPhoto?, uuid: String, space: String?, bindings: Map<String, String>,
    ): HappierClient.GroupMade {
        val me = myMember()
        val tag = PeopleGroups.tag(uuid)
        val members = people.map(People::member)
        // The metadata lists everyone before the server decides, so anyone left out is removed
        // right after.
        val (sid, left) = open(tag, "group", withBindings(PeopleGroups.metadata(me, members, title, tag, space = space), bindings, me.name), people)
        if (left.isNotEmpty()) changeMeta(sid) { PeopleGroups.withoutMembers(it, left.keys) }
        service(sid, "created", title = title)
        // Members added without a card are owed, for flushMemberCards to fill in later.
        owe(sid, members.filter { it.id !in left && it.card == null }.map { it.id })
        // A photo failure doesn't fail the creation; its text is returned in the result instead.
        val photoError = photo?.let { p -> runCatching { setPhoto(sid, p) }.exceptionOrNull()?.let { ErrorText.of(it, "Фото не сохранилось") } }
        return HappierClient.GroupMade(sid, left, emptyMap(), photoError)
    }

    /** A group creation as kept in the settings until the server has the group. */
    data class Creation(val title: String, val people: List<People.Person>, val uuid: String, val space: String?, val bindings: Map<String, String>)

    private val pendingKey get() = client.PENDING_GROUP_CREATIONS_KEY

    /**
     * Removes only this uuid's entry, keeping other pending creations.
     */
    private suspend fun forget(uuid: String) =
        client.updateAccountSettings { s -> JsonObject(s + (pendingKey to JsonObject(s[pendingKey].obj.orEmpty() - uuid))) }

    /**
     * Runs under groupCreationWrites. The entry is written before the attempt, so any failure
     * other than HttpException leaves it in settings, where the pending-creations collector in
     * init sees it.
     */
    suspend fun createPending(c: Creation, photo: HappierClient.GroupPhoto?): HappierClient.GroupMade = client.groupCreationWrites.withLock {
        client.updateAccountSettings { s ->
            val entry = jsonOf("title" to c.title, "people" to c.people.map { it.id }, "uuid" to c.uuid, "space" to c.space, "bindings" to c.bindings)
            JsonObject(s + (pendingKey to JsonObject(s[pendingKey].obj.orEmpty() + (c.uuid to entry))))
        }
        try {
            // Success forgets the entry.
            createGroup(c.title, c.people, photo, c.uuid, c.space, c.bindings).also { forget(c.uuid) }
        } catch (e: HttpException) {
            // The server refused it: a retry would be refused again.
            forget(c.uuid)
            throw e
        }
    }

    /** The creation kept under [entry]'s id, its people as last looked up; null when it is unreadable. */
    fun pendingCreation(entry: JsonObject): Creation? = Creation(
        entry["title"].str ?: return null, entry["people"].arr.orEmpty().mapNotNull { it.str?.let(known.value::get) }, entry["uuid"].str ?: return null,
        entry["space"].str, entry["bindings"].obj.orEmpty().mapNotNull { (k, v) -> v.str?.let { k to it } }.toMap(),
    )

    suspend fun finishCreation(uuid: String, c: Creation?) {
        // A null creation is only forgotten. If createGroup throws, forget is skipped and the
        // entry stays.
        c?.let { createGroup(it.title, it.people, null, uuid, it.space, it.bindings) }
        forget(uuid)
    }

    suspend fun addMembers(sid: String, people: List<People.Person>, bindings: Map<String, String>): HappierClient.GroupMade {
        // The chat's existing data key is sealed to the newcomers. Throws ChatKeyNotReadyException
        // until an Aes cipher is loaded for the session.
        val dataKey = (session(sid).cipher as? ContentCipher.Aes)?.key ?: throw ChatKeyNotReadyException(sid)
        val sealed = envelopes(dataKey, people)
        val left = reasons(client.post("/v1/zenmerex/people-chats/$sid/members", jsonOf("keys" to sealed))["left"], people, sealed)
        val added = people.filter { it.id !in left }.map(People::member)
        // Nothing is written to metadata or history when everyone was left out.
        if (added.isNotEmpty()) {
            val name = myMember().name
            changeMeta(sid) { withBindings(PeopleGroups.withMembers(it, added), bindings, name) }
            // Each target pairs a name with whether that person is one of the bound bots.
            service(sid, "added", added.map { it.name to (it.id in bindings) })
            owe(sid, added.filter { it.card == null }.map { it.id })
        }
        return HappierClient.GroupMade(sid, left, emptyMap(), null)
    }

    /**
     * The name comes from chat metadata, then from names, then falls back to PEER_UNKNOWN.
     */
    private fun memberName(sid: String, id: String): String =
        People.members(client._sessions.value[sid]?.metadata).firstOrNull { it.id == id }?.name ?: names.value[id] ?: People.PEER_UNKNOWN

    suspend fun removeMember(sid: String, id: String) {
        // Read before the removal, while the metadata still lists the member.
        val name = memberName(sid, id)
        client.post("/v1/zenmerex/people-chats/$sid/remove", jsonOf("id" to id))
        changeMeta(sid) { PeopleGroups.withoutMembers(it, setOf(id)) }
        service(sid, "removed", listOf(name to false))
    }

    suspend fun setAdmin(sid: String, id: String, admin: Boolean) {
        client.post("/v1/zenmerex/people-chats/$sid/admins", jsonOf("id" to id, "admin" to admin))
        changeMeta(sid) { PeopleGroups.withAdmin(it, id, admin) }
        // Only granting admin writes a history event.
        if (admin) service(sid, "admin", listOf(memberName(sid, id) to false))
    }

    /**
     * Metadata is changed first; the event follows only if that succeeded.
     */
    suspend fun rename(sid: String, title: String) {
        changeMeta(sid) { PeopleGroups.withTitle(it, title) }
        service(sid, "title", title = title)
    }

    suspend fun setPhoto(sid: String, photo: HappierClient.GroupPhoto?) {
        val ref = photo?.let {
            // The bytes are sealed and uploaded, then placed into a ref named group.jpg whose mime
            // comes from pictureMime and may be null. A null photo writes a null ref.
            uploadBytes(sid, it.bytes).placed(PeopleFiles.Ref("", "", "group.jpg", pictureMime(it.bytes), it.bytes.size.toLong(), PeopleFiles.Kind.Image))
        }
        changeMeta(sid) { PeopleGroups.withPhoto(it, ref) }
        service(sid, "photo")
    }

    suspend fun leave(sid: String) {
        val me = myId
        // The event and the metadata change are written before leaving on the server; the chat is
        // then dropped locally.
        service(sid, "left")
        changeMeta(sid) { PeopleGroups.withoutMembers(it, setOf(me)) }
        client.post("/v1/zenmerex/people-chats/$sid/leave")
        client._sessions.update { it - sid }
    }

    /**
     * Falls back to the requested value when the answer lacks hidden.
     */
    suspend fun hideHistory(sid: String, hidden: Boolean): Boolean =
        client.post("/v1/zenmerex/people-chats/$sid/history", jsonOf("hidden" to hidden))["hidden"].bool ?: hidden

    suspend fun allowedForEveryone(sid: String, ids: List<String>): Set<String> =
        client.post("/v1/zenmerex/people-chats/$sid/allowed", jsonOf("ids" to ids))["ids"].arr.orEmpty().mapNotNull { it.str }.toSet()

    /**
     * Returns 0 when the answer has no generation.
     */
    suspend fun generation(sid: String, id: String): Int =
        client.get("/v1/zenmerex/people-chats/$sid/members/${enc(id)}")["generation"].long?.toInt() ?: 0

    /** Members added before their key card was known, by group: their cards are written in later. */
    private suspend fun owe(sid: String, ids: List<String>) {
        // Ids are appended to the chat's list and deduplicated. Settings are read inside update,
        // so other keys survive.
        if (ids.isEmpty()) return
        client.updateAccountSettings { s ->
            val owed = s[client.PENDING_CARDS_KEY].obj.orEmpty()
            val now = owed[sid].arr.orEmpty().mapNotNull { it.str } + ids
            JsonObject(s + (client.PENDING_CARDS_KEY to JsonObject(owed + (sid to JsonArray(now.distinct().map(::JsonPrimitive))))))
        }
    }

    /** Writes the cards now known of the members owed, and forgets what is done or gone. */
    suspend fun flushMemberCards() {
        // Walks a snapshot of the owed map taken before any change.
        val owed = client._settings.value?.get(client.PENDING_CARDS_KEY).obj.orEmpty()
        for ((sid, list) in owed) {
            val ids = list.arr.orEmpty().mapNotNull { it.str }
            // A chat no longer listed counts everyone as done. Lookups that fail, or return no
            // card yet, stay owed.
            val gone = sid !in client._sessions.value
            val found = if (gone) emptyList() else ids.mapNotNull { id ->
                runCatching { remember(person(id)) }.getOrNull()?.let(People::member)?.takeIf { it.card != null }
            }
            if (found.isNotEmpty()) changeMeta(sid) { PeopleGroups.withMembers(it, found) }
            val done = if (gone) ids.toSet() else found.map { it.id }.toSet()
            // Example: owed {g: [a, b]} with only a now carded writes a into g's metadata and
            // keeps [b]. An emptied list removes g.
            if (done.isEmpty()) continue
            client.updateAccountSettings { s ->
                val all = s[client.PENDING_CARDS_KEY].obj.orEmpty()
                val rest = all[sid].arr.orEmpty().filter { it.str !in done }
                JsonObject(s + (client.PENDING_CARDS_KEY to JsonObject(if (rest.isEmpty()) all - sid else all + (sid to JsonArray(rest)))))
            }
        }
    }

    // --- files ---

    /** Sends [size] sealed bytes, read by [read] (offset, length), as one blob of [sid]; goes on where the server stopped. */
    private suspend fun sendBlob(sid: String, sha256: String, size: Long, progress: (Long, Long) -> Unit, read: (Long, Int) -> ByteArray): String {
        // The server answers with the blob id and how much it already holds, so a repeated call
        // starts there.
        val start = client.post("/v1/zenmerex/people-files", jsonOf("sessionId" to sid, "size" to size, "sha256" to sha256))
        val blob = start["blob"].str ?: error("no blob in the answer")
        var done = start["received"].long ?: 0L
        while (done < size) {
            progress(done, size)
            // Example with a piece size of 4, a size of 10 and 4 received: pieces go at offsets 4
            // and 8, of 4 and 2 bytes. Each answer's received count becomes the next offset.
            val piece = read(done, minOf(PeopleFiles.PIECE.toLong(), size - done).toInt())
            done = client.put("/v1/zenmerex/people-files/$blob", jsonOf("offset" to done, "data" to B64.enc(piece)))["received"].long ?: error("no progress in the answer")
        }
        progress(size, size)
        return blob
    }

    suspend fun uploadBytes(sid: String, bytes: ByteArray): PeopleFiles.Uploaded {
        val sealed = PeopleFiles.seal(bytes)
        // The whole sealed payload is held in memory and no progress is reported.
        val blob = sendBlob(sid, sealed.sha256, sealed.payload.size.toLong(), { _, _ -> }) { at, n -> sealed.payload.copyOfRange(at.toInt(), at.toInt() + n) }
        return PeopleFiles.Uploaded(blob, sealed.key, sealed.sha256)
    }

    /** Seals [file] into the upload [slot] (kept on disk so a later try resumes it) and sends it. */
    suspend fun putFile(sid: String, file: File, slot: String, identity: String?, meta: PeopleFiles.Ref?, progress: (Long, Long) -> Unit): PeopleFiles.Uploaded {
        val up = withContext(Dispatchers.IO) {
            // Sealing and saving run on the IO dispatcher. The record is saved before sending, so
            // resume can pick it up after a failure.
            val sealed = PeopleFiles.sealFile(file, transfers.sealed(slot))
            PeopleTransfers.Up(sid, B64.enc(sealed.key), sealed.sha256, sealed.size, sealed.piece, null, slot, identity, meta?.let { PeopleFiles.refJson(it).toString() })
                .also { transfers.save(slot, it) }
        }
        return finish(up, progress)
    }

    /** Goes on with the upload kept in [slot] for the same [identity]; null when there is none (or, with [needMeta], none with its file's details). */
    suspend fun resume(sid: String, slot: String, identity: String, progress: (Long, Long) -> Unit, needMeta: Boolean): PeopleFiles.Uploaded? {
        // Resumes only for the same chat and identity, and only when the sealed file's length
        // equals the recorded size.
        val up = transfers.load(slot)?.takeIf { it.session == sid && it.plain == identity && transfers.sealed(slot).length() == it.size } ?: return null
        if (needMeta && up.meta == null) return null
        return finish(up, progress)
    }

    private suspend fun finish(up: PeopleTransfers.Up, progress: (Long, Long) -> Unit): PeopleFiles.Uploaded {
        val blob = withContext(Dispatchers.IO) {
            // Each piece is read from the sealed file at its offset.
            RandomAccessFile(transfers.sealed(up.slot), "r").use { f ->
                sendBlob(up.session, up.sha256, up.size, progress) { at, n -> ByteArray(n).also { f.seek(at); f.readFully(it) } }
            }
        }
        // The slot is dropped only after the whole blob is sent; a failure keeps it for resume.
        transfers.drop(up.slot)
        return PeopleFiles.Uploaded(blob, B64.dec(up.key), up.sha256, up.piece, up.meta?.let { PeopleFiles.parseRef(HJson.parseToJsonElement(it)) })
    }

    /** Forgets the uploads kept for the message [localId] of [sid]. */
    fun dropUploads(sid: String, localId: String) {
        // Matches slots by the prefix "sid/localId/".
        transfers.matching("$sid/$localId/").forEach { transfers.drop(it.slot) }
    }

    /** Fetches [ref] of [sid] piece by piece (a broken-off fetch goes on) and opens it into [out]. */
    suspend fun fileTo(sid: String, ref: PeopleFiles.Ref, out: File, progress: (Long, Long) -> Unit): Unit = withContext(Dispatchers.IO) {
        // Preview mode writes the seeded bytes, throwing when none were seeded.
        if (client.isPreview) return@withContext out.writeBytes(previewFiles["$sid/${ref.blob}"] ?: error("Файла нет"))
        val part = transfers.part(sid, ref.blob)
        do {
            // Each request starts at the part file's length, so a part left by an earlier fetch is
            // continued.
            val r = client.get("/v1/zenmerex/people-files/${enc(ref.blob)}?offset=${part.length()}&length=${PeopleFiles.PIECE}")
            val size = r["size"].long ?: error("no size in the answer")
            val piece = B64.dec(r["data"].str.orEmpty())
            // An empty piece before the end throws instead of looping forever.
            if (piece.isEmpty() && part.length() < size) error("Файл оборвался на сервере")
            part.appendBytes(piece)
            progress(part.length(), size)
        } while (part.length() < size)
        try {
            // The part is checked against ref, then opened with ref's key into out; either failing
            // throws.
            check(PeopleFiles.matchesFile(ref, part) && PeopleFiles.openFile(ref, ref.keyBytes(), part, out)) { "Файл повреждён — его не удалось открыть" }
        } finally {
            // Deleted whether or not opening worked, so a failed file is fetched again from the
            // start.
            part.delete()
        }
    }

    /** The opened bytes of [ref] (pictures, kept in a small cache). */
    suspend fun bytes(sid: String, ref: PeopleFiles.Ref): ByteArray {
        // A cache hit skips the fetch. Otherwise the file passes through a temp file, which is
        // always deleted.
        pictures.get(sid, ref.blob)?.let { return it }
        val tmp = withContext(Dispatchers.IO) { File.createTempFile("people-", ".bin") }
        try {
            fileTo(sid, ref, tmp) { _, _ -> }
            return tmp.readBytes().also { pictures.put(sid, ref.blob, it) }
        } finally {
            tmp.delete()
        }
    }

    /** A file a preview shows from [place] without a server. */
    fun seedPreview(place: String, bytes: ByteArray, name: String, mime: String?, kind: PeopleFiles.Kind, blob: String): PeopleFiles.Ref {
        previewFiles["$place/$blob"] = bytes
        return PeopleFiles.Ref(blob, "", name, mime, bytes.size.toLong(), kind)
    }
}
