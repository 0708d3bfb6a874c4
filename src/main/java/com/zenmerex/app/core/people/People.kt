package com.zenmerex.app.core.people

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.premium.Premium
import kotlinx.serialization.json.JsonElement
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.settings.AccountPins
import com.zenmerex.app.platform.codePointList
import kotlinx.serialization.json.JsonObject
import kotlin.text.Regex
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.str
import kotlinx.serialization.json.JsonPrimitive
import androidx.compose.runtime.internal.StabilityInferred
import com.zenmerex.app.core.model.jsonOf
import kotlinx.serialization.json.JsonArray
import com.zenmerex.app.core.model.Replies
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.games.tables.TableFriends
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getObj
import com.zenmerex.app.core.model.Reactions
import com.zenmerex.app.core.model.MessagePresentation

object People {
    const val META = "homeagentPeopleV1"
    /** Подсказка о допустимых форматах фото. */
    const val PHOTO_FORMATS_HINT = "Выберите картинку JPEG или PNG"

    enum class Relation { None, Requested, Pending, Friend, Rejected;
        companion object {
            /**
             * A null or unrecognised status becomes None.
             */
            fun of(s: String?) = when (s) {
                "friend" -> Friend
                "requested" -> Requested
                "pending" -> Pending
                "rejected" -> Rejected
                else -> None
            }
        }
    }

    data class Person(
        val id: String,
        val username: String,
        val firstName: String,
        val lastName: String?,
        val relation: Relation,
        val contentPublicKey: String?,
        val avatarUrl: String? = null,     // primary photo (avatar.url)
        val card: PeopleKeys.Card? = null, // key card; null if none
        /** Id of the person this one is an assistant of; null if not an assistant. */
        val assistantOf: String? = null,
        /** The profile's description; null if absent or blank. */
        val description: String? = null,
        /** Profile photos: the avatar first, then the other photos. */
        val photos: List<Photo> = emptyList(),
        /** Premium badges. */
        val badges: List<String> = emptyList(),
    ) {
        val key: String? get() = card?.key
        /** Full name: first + last, or the username, or "Без имени". */
        val name: String get() {
            // Blank parts are dropped: first "Ann" and last " " give "Ann", and two blank parts
            // fall through to the username.
            val full = listOfNotNull(
                firstName.takeIf { it.isNotBlank() },
                lastName?.takeIf { it.isNotBlank() },
            ).joinToString(" ").takeIf { it.isNotBlank() }
            return full ?: username.takeIf { it.isNotBlank() } ?: "Без имени"
        }
        /** Handle @username; null if none. */
        val handle: String? get() = username.takeIf { it.isNotBlank() }?.let { "@$it" }
    }

    /** Profile photo: optional id + url. */
    data class Photo(val id: String?, val url: String)

    // ── Parsing ──
    fun parsePerson(e: JsonElement?): Person? {
        /**
         * Without an id there is no person; every other field falls back to empty or null.
         */
        val id = e.get("id").getStr() ?: return null
        return Person(
            id = id,
            username = e.get("username").getStr().orEmpty(),
            firstName = e.get("firstName").getStr().orEmpty(),
            lastName = e.get("lastName").getStr(),
            relation = Relation.of(e.get("status").getStr()),
            contentPublicKey = e.get("contentPublicKey").getStr(),
            avatarUrl = e.get("avatar").get("url").getStr(),
            card = PeopleKeys.card(e),
            assistantOf = e.get("assistantOf").getStr()?.takeIf { it.isNotBlank() },
            description = e.get("description").getStr()?.takeIf { it.isNotBlank() },
            photos = photosOf(e.get("avatar")),
            badges = Premium.badgesOf(e),
        )
    }

    /** avatar + avatar.photos[] → ordered list Photo{id,url} (avatar first). */
    fun photosOf(avatar: JsonElement?): List<Photo> = buildList {
        // Any entry without a url is skipped, so a missing avatar url still leaves the other
        // photos in the list.
        avatar.get("url").getStr()?.let { add(Photo(avatar.get("id").getStr(), it)) }
        for (p in avatar.get("photos").getArr().orEmpty()) {
            p.get("url").getStr()?.let { add(Photo(p.get("id").getStr(), it)) }
        }
    }

    /**
     * If [url] starts with a loopback host (localhost, 127.0.0.1, 0.0.0.0, [::1])
     * and optional port, replaces that scheme, host and port with [serverUrl].
     */
    fun reachableUrl(url: String, serverUrl: String): String {
        // The lookahead requires a slash after the host and port, so a bare origin with no path is
        // returned unchanged.
        val m = """^https?://(localhost|127\.0\.0\.1|0\.0\.0\.0|\[::1])(:\d+)?(?=/)"""
            .toRegex(RegexOption.IGNORE_CASE).find(url) ?: return url
        // Strips every trailing slash so the join never doubles the slash that starts the
        // remainder.
        val server = serverUrl.trimEnd('/')
        // The kept remainder starts at that slash: a match on localhost:8080 followed by /a.png
        // yields serverUrl plus /a.png.
        return server + url.substring(m.range.last + 1)
    }

    data class Profile(
        val id: String, val username: String?, val firstName: String?, val lastName: String?,
        val avatarUrl: String? = null,
        /** Все аватарки профиля. */
        val photos: List<Photo> = emptyList(),
    ) {
        /**
         * Non-blank first and last names are joined with a space. With neither, the username is
         * used, and "Вы" is the last fallback. A first name of " " and a last name of "B" give
         * "B".
         */
        val name: String get() = listOfNotNull(firstName?.takeIf { it.isNotBlank() }, lastName?.takeIf { it.isNotBlank() }).joinToString(" ")
            .ifBlank { username?.takeIf { it.isNotBlank() } ?: "Вы" }
    }

    /** Профиль из JSON; null, если нет id. */
    fun parseProfile(e: JsonElement?): Profile? {
        // Username blank becomes null, but blank first and last names are kept as given.
        val id = getStr(e["id"]) ?: return null
        return Profile(
            id = id,
            username = getStr(e["username"])?.takeIf { it.isNotBlank() },
            firstName = getStr(e["firstName"]),
            lastName = getStr(e["lastName"]),
            avatarUrl = getStr(e["avatar"]["url"]),
            photos = photosOf(e["avatar"]),
        )
    }

    /** Ник без пробелов по краям и без @, в нижнем регистре. */
    fun normalizeUsername(s: String): String = s.trim().removePrefix("@").lowercase()

    /** null — годится, иначе текст для человека. */
    fun usernameProblem(s: String): String? {
        // Checks run on the normalized form, so " @Bob" is judged as "bob" and must be 3 to 32
        // chars.
        val n = normalizeUsername(s)
        return when {
            n.length < 3 -> "Не короче трёх символов"
            n.length > 32 -> "Не длиннее 32 символов"
            // The pattern is checked last, so a too-short or too-long name always gets the length
            // message.
            !USERNAME.matches(n) -> "Только латинские буквы, цифры, «_» и «-»"
            else -> null
        }
    }

    /** Пробелы сводятся к одному, края обрезаются. */
    fun normalizeName(s: String): String =
        s.replace(Regex("\\s+"), " ").trim()

    /** null — годится, иначе текст для человека. */
    fun nameProblem(s: String): String? {
        val n = normalizeName(s)
        return when {
            // Counts code points rather than UTF-16 chars, so a surrogate-pair emoji counts as one
            // of the NAME_MAX.
            n.codePointCount(0, n.length) > NAME_MAX -> "Не длиннее $NAME_MAX знаков"
            // An empty name passes, so the name may be cleared. Only a non-empty name made purely
            // of punctuation or spaces is rejected. OTHER_SYMBOL lets an emoji-only name through.
            n.isNotEmpty() && n.codePointList().none { Character.isLetterOrDigit(it) || Character.getType(it) in MEANINGFUL_TYPES } ->
                "Нужна хотя бы одна буква или цифра"
            else -> null
        }
    }

    /** Текст ошибки сервера при смене имени; null — показать нечего. */
    fun nameError(status: Int, errorCode: String?): String? = when {
        // The error code is checked before the status, so "invalid-name" wins even on a 404.
        errorCode == "invalid-name" ->
            "Имя не подходит: одной строкой, до $NAME_MAX знаков, хотя бы одна буква или цифра"
        status == 404 -> "Сервер пока не умеет менять имя — это появится после его обновления"
        else -> null
    }

    /** Локальное имя контакта главнее, чем профиль с сервера. */
    fun nameOf(peer: Member?, names: Map<String, String>): String? {
        if (peer == null) return null
        // A blank local name falls through to the server profile.
        names[peer.id]?.takeIf { it.isNotBlank() }?.let { return it }
        return peer.name.takeIf { it.isNotBlank() } ?: peer.username.takeIf { it.isNotBlank() }
    }

    /** Имя чата: у группы — её заголовок, у личного — имя собеседника. */
    fun chatName(s: SessionInfo, myId: String?, names: Map<String, String>): String = when {
        // Groups are resolved before the myId check, so they get a title even without our own id.
        isGroup(s) -> groupTitle(s, myId, names)
        myId == null -> PEER_UNKNOWN
        else -> nameOf(peerOf(s, myId), names) ?: s.title
    }

    /**
     * Any one of the three signals is enough. More than two members makes a group even without a
     * kind.
     */
    fun isGroup(metadata: JsonObject?): Boolean =
        getStr(metadata["homeagentPeopleV1"]["kind"]) == "group" ||
            metadata["homeagentPeopleV1"]["team"] != null ||
            members(metadata).size > 2

    fun isGroup(s: SessionInfo): Boolean = isGroup(s.metadata)

    private val USERNAME = Regex("^[a-z0-9_-]+$")

    /** Наибольшая длина имени в знаках. */
    const val NAME_MAX = 64

    /** Категории Unicode, которые наравне с буквой или цифрой делают имя осмысленным: буквенные и прочие числа, прочие символы. */
    private val MEANINGFUL_TYPES = setOf(
        Character.LETTER_NUMBER, Character.OTHER_NUMBER, Character.OTHER_SYMBOL,
    ).map { it.toInt() }.toSet()

    /** Имя собеседника, когда настоящее неизвестно. */
    const val PEER_UNKNOWN = "Собеседник"

    /** Имя удалённого аккаунта. */
    const val GONE_NAME = "Удалённый аккаунт"

    /** События привязки помощника. */
    const val LINK_EVENT = "zenmerex-assistant-link"

    const val CLAIM_EVENT = "zenmerex-assistant-claim"

    /** Ключ метаданных со списком своих помощников. */
    const val MY_ASSISTANTS_KEY = "homeagentMyAssistantsV1"

    /** Роль помощника. */
    const val ROLE_ASSISTANT = "assistant"

    /** Поле с префиксом имени. */
    const val NAME_PREFIX = "namePrefix"

    /** «Избранное» — чат с собой. */
    const val SAVED_KIND = "saved"

    const val SAVED_NAME = "Избранное"

    const val SAVED_KEY = "homeagentSavedChatV1"

    /** Поля правки сообщения. */
    const val EDITED_AT = "editedAt"

    const val EDIT_SIG = "editSig"

    /** Поле пересланного сообщения. */
    const val FORWARDED_FROM = "forwardedFrom"

    /** Служебные хвосты пересылки в конце текста сообщения. */
    private val BRIDGE_RECEIPT =
        Regex("\\n\\n(?:📓 в блокноте(?:: \\d+)?|✓ передано лично|⏳ передаю лично)(?: · (?:✓ передано лично|⏳ передаю лично))?\\s*$")

    /** Событие прочтения. */
    const val READ_EVENT = "zenmerex-people-read"

    /** Ключи списков заблокированных. */
    const val BLOCKED_KEY = "homeagentBlockedV1"

    const val BLOCKED_KEYS_KEY = "homeagentBlockedKeysV1"

    /** Закрепы чатов и удалённые чаты. */
    val pins = AccountPins("homeagentPeoplePinsV1")

    const val DELETED_KEY = "homeagentDeletedChatsV1"

    /** Название группы: что пользователь написал, иначе имена участников без себя, иначе «Группа».
        Пустое написанное равно отсутствию. */
    fun groupTitle(s: SessionInfo, myId: String?, names: Map<String, String>): String {
        val own = s.metadata["summary"]?.get("text")?.str?.takeIf { it.isNotBlank() }
        if (own != null) return own
        // With a null myId nobody is filtered out, so the user's own name may appear.
        return members(s.metadata).filter { it.id != myId }
            .mapNotNull { nameOf(it, names) }
            .joinToString(", ").ifBlank { "Группа" }
    }

    /** Подпись роли собеседника. Ассистент: «ассистент <владелец>» у подтверждённого,
        «ассистент · не подтверждено» при плохой связи, голый «ассистент» у несвязанного.
        У остальных ролей подписи нет. */
    fun roleLabel(m: Member): String? =
        if (m.role != "assistant") null else when (m.linkState) {
            PeopleKeys.LinkState.Verified -> m.ownerName?.let { "ассистент $it" } ?: "ассистент"
            PeopleKeys.LinkState.Bad -> "ассистент · не подтверждено"
            PeopleKeys.LinkState.None -> "ассистент"
        }

    /** Проставляет состояние связи участникам: проверяется только при rosterOk и наличии ссылки,
        иначе None. */
    fun withLinks(members: List<Member>, dir: PeopleKeys.Directory, rosterOk: Boolean): List<Member> =
        members.map { m ->
            m.copy(linkState = if (rosterOk && m.link != null) PeopleKeys.linkState(m, dir)
                               else PeopleKeys.LinkState.None)
        }

    /** Server order of a row: its seq. */
    private fun sortKey(r: RawMessage): Long = r.seq

    /** Действующий claim ассистента из сообщений комнаты: свежайшее событие
        «zenmerex-assistant-claim» от этого бота, с его ключом и моим ключом владельца,
        которое проходит проверку PeopleKeys.claimHolds. */
    fun claimFrom(rows: Collection<RawMessage>, botId: String, botCard: PeopleKeys.Card?, myKey: String?): String? {
        // Without the bot's card or my owner key no claim can be checked, so nothing is scanned.
        if (botCard == null || myKey == null) return null
        // Rows are tried newest-first by sortKey, so the first row passing every check is returned
        // and older claims are never looked at.
        for (r in rows.sortedByDescending { sortKey(it) }) {
            val d = r.body["content"]?.get("data")
            if (r.body["content"]?.get("type")?.str != "event") continue
            if (d?.get("type")?.str != "zenmerex-assistant-claim") continue
            if (d?.get("by")?.str != botId) continue
            if (d?.get("assistant")?.str != botCard.key) continue
            if (d?.get("ownerKey")?.str != myKey) continue
            // A row without a claim string is skipped, not treated as a failure.
            val cl = d?.get("claim")?.str ?: continue
            // Matching fields alone are not enough: the claim string itself must hold against the
            // bot's card and my key, otherwise an older row may still win.
            if (!PeopleKeys.claimHolds(cl, botCard, myKey)) continue
            return cl
        }
        return null
    }

    /** Свой ли это ассистент по настройке: запись с тем же ключом и сохранённым claim. */
    fun isMyAssistant(settings: JsonObject?, personId: String, key: String?): Boolean {
        if (key == null) return false
        val entry = (settings["homeagentMyAssistantsV1"] as? JsonObject)?.get(personId) ?: return false
        // An entry with the right key but no saved claim does not count as mine.
        return entry["key"]?.str == key && entry["claim"]?.str != null
    }

    /**
     * Returns a new settings object with this person's entry rewritten; other entries and other
     * settings keys are kept. The key and timestamp are always replaced, and passing null cannot
     * clear a stored assistant or claim.
     */
    fun withMyAssistant(settings: JsonObject, personId: String, key: String,
                        now: Long = System.currentTimeMillis(),
                        assistant: String? = null, claim: String? = null): JsonObject {
        // A missing or non-object section starts as empty, so the first call creates it.
        val sets = ((settings["homeagentMyAssistantsV1"] as? JsonObject) ?: JsonObject(emptyMap())).toMap()
        val withMap = sets.toMutableMap()
        // Не заданные assistant и claim берутся из прежней записи.
        val keep = withMap[personId] as? JsonObject
        val a = assistant ?: keep?.get("assistant")?.str
        val c = claim ?: keep?.get("claim")?.str
        withMap[personId] = JsonObject(buildMap {
            put("key", JsonPrimitive(key))
            put("at", JsonPrimitive(now))
            if (a != null) put("assistant", JsonPrimitive(a))
            if (c != null) put("claim", JsonPrimitive(c))
        })
        // The given settings are not changed; only the copy carries the updated section.
        return JsonObject(settings.toMutableMap().apply { put("homeagentMyAssistantsV1", JsonObject(withMap)) })
    }

    /** Сохранённый claim привязки из настройки. */
    fun myAssistantClaim(settings: JsonObject?, personId: String): String? =
        ((settings["homeagentMyAssistantsV1"] as? JsonObject)?.get(personId)?.get("claim"))?.str

    /** Бот, к которому в настройке привязан данный ассистент. */
    fun myAssistantBot(settings: JsonObject?, assistant: String): String? =
        (settings["homeagentMyAssistantsV1"] as? JsonObject)?.entries
            ?.firstOrNull { it.value["assistant"]?.str == assistant }?.key

    /** Имя беседы: непустое имя собеседника из names, иначе написанное. */
    fun chatNameNow(s: SessionInfo, myId: String?, names: Map<String, String>, written: String): String =
        myId?.let { peerOf(s, it) }?.let { names[it.id]?.takeIf(String::isNotBlank) } ?: written

    /** Люди без ботов: без помеченных assistantOf и без своих привязанных ассистентов. */
    fun withoutBots(list: List<Person>, settings: JsonObject?): List<Person> {
        // Any person id present in the section is dropped, even when its entry has no claim,
        // unlike isMyAssistant.
        val mine = (settings?.get("homeagentMyAssistantsV1") as? JsonObject)?.keys.orEmpty()
        return list.filter { it.assistantOf == null && it.id !in mine }
    }

    /** Круг: ожидающие, друзья и отправленные запросы, каждый список отсортирован по имени. */
    fun circle(list: List<Person>): Circle {
        // The id tie-break keeps people with equal names in a fixed order. Rejected and None
        // relations are left out of the circle.
        val byName = compareBy<Person> { it.name }.thenBy { it.id }
        val pending = list.filter { it.relation == Relation.Pending }.sortedWith(byName)
        val friends = list.filter { it.relation == Relation.Friend }.sortedWith(byName)
        val requested = list.filter { it.relation == Relation.Requested }.sortedWith(byName)
        return Circle(pending, friends, requested)
    }

    /** Участник из человека; карточка переносится, только если она действительна. */
    fun member(p: Person): Member = Member(p.id, p.username, p.name, p.card?.takeIf { it.valid })

  /** The people around the user, split into incoming requests, friends and outgoing requests. */
  data class Circle(
    val incoming: List<Person>,
    val friends: List<Person>,
    val outgoing: List<Person>,
  ) {
    fun isEmpty(): Boolean = incoming.isEmpty() && friends.isEmpty() && outgoing.isEmpty()
  }

  /** A chat member descriptor. */
  data class Member(
    val id: String,
    val username: String,
    val name: String,
    val card: PeopleKeys.Card? = null,
    /** "assistant" marks an assistant member. */
    val role: String? = null,
    val ownerName: String? = null,
    val lead: Boolean = false,
    val link: Link? = null,
    val linkState: PeopleKeys.LinkState = PeopleKeys.LinkState.None,
    val admin: Boolean = false,
  ) {
    val key: String? get() = card?.key
    /**
     * This is an exact, case-sensitive match, so any other role value counts as not an assistant.
     */
    val assistant: Boolean get() = role == "assistant"
  }

  /** A link descriptor: owner, signature and an optional claim. */
  data class Link(
    val owner: String,
    val sig: String,
    val claim: String? = null,
  )

  /** Builds a chat Member from a profile; the card is kept only when it is valid. */
  fun member(p: Profile, card: PeopleKeys.Card? = null): Member = Member(
    id = p.id,
    username = p.username ?: "",
    name = p.name,
    card = card?.takeIf { it.valid },
  )

  // -------------- chat metadata --------------

  /** Builds the metadata of a chat between [me] and [peer]; the chat id is added only
   *  when both members have a key. */
  fun chatMetadata(me: Member, peer: Member, now: Long = System.currentTimeMillis()): JsonObject {
    val v1 = mutableMapOf<String, JsonElement>()
    v1["v"] = JsonPrimitive(1)
    // The "chat" field is written only when both members have a card key; if either lacks one, the
    // metadata simply has no chat id.
    me.key?.let { a -> peer.key?.let { b -> PeopleKeys.pairChatId(a, b) } }
      ?.let { v1["chat"] = JsonPrimitive(it) }
    // Members are written in the order me, then peer.
    v1["members"] = JsonArray(listOf(me, peer).map(::memberJson))
    return jsonOf(
      "flavor" to "people",
      "homeagentPeopleV1" to JsonObject(v1),
      "summary" to jsonOf("text" to peer.name, "updatedAt" to now),
    )
  }

  fun memberJson(m: Member): JsonObject {
    val o = mutableMapOf<String, JsonElement>()
    o["id"] = JsonPrimitive(m.id)
    o["username"] = JsonPrimitive(m.username)
    o["name"] = JsonPrimitive(m.name)
    // The card's key, ck and cks are written whenever a card is set; member() filters invalid
    // cards, but this function does not check validity.
    m.card?.let {
      o["key"] = JsonPrimitive(it.key)
      o["ck"] = JsonPrimitive(it.contentKey)
      o["cks"] = JsonPrimitive(it.contentKeySig)
    }
    m.role?.let { o["role"] = JsonPrimitive(it) }
    m.ownerName?.let { o["ownerName"] = JsonPrimitive(it) }
    // False flags are left out rather than written as false, so a missing "lead" or "admin" means
    // false.
    if (m.lead) o["lead"] = JsonPrimitive(true)
    if (m.admin) o["admin"] = JsonPrimitive(true)
    m.link?.let { l ->
      val lo = mutableMapOf<String, JsonElement>()
      lo["owner"] = JsonPrimitive(l.owner)
      lo["sig"] = JsonPrimitive(l.sig)
      l.claim?.let { lo["claim"] = JsonPrimitive(it) }
      o["link"] = JsonObject(lo)
    }
    return JsonObject(o)
  }

    /** Direct chat: a separate tag per pair of members, the same for both sides. */
    fun chatTag(myId: String, peerId: String): String =
        "zenmerex-people-" + listOf(myId, peerId).sorted().joinToString("-")

    /** The current ID of the saved chat inside the settings. */
    fun savedChatId(settings: JsonObject?): String? =
        getStr(get(get(settings, "homeagentSavedChatV1"), "id"))

    /** Sets the saved-chat ID and keeps the rest of the settings unchanged. */
    fun withSavedChat(settings: JsonObject, sessionId: String): JsonObject =
        JsonObject(settings.toMutableMap().apply {
            // Replaces the whole zenmerexSavedChatV1 object, so any other fields inside it are
            // lost; other top-level keys stay.
            put("homeagentSavedChatV1", jsonOf("id" to sessionId))
        })

    /** Checks that this exact session is the owner's saved chat, not a chat with another person. */
    fun isSaved(s: SessionInfo, settings: JsonObject?): Boolean =
        s.id == savedChatId(settings) &&
            getStr(get(get(s.metadata, "homeagentPeopleV1"), "kind")) == "saved" &&
            s.accessLevel == "owner" &&
            members(s.metadata).size == 1

    /** Technical tag different from the regular direct tag for this account. */
    fun savedTag(myId: String): String = "zenmerex-people-saved-$myId"

    /** Saved-chat metadata: flavor, one author record and a summary. */
    fun savedMetadata(me: Member, now: Long = System.currentTimeMillis()): JsonObject = jsonOf(
        "flavor" to "people",
        "homeagentPeopleV1" to jsonOf(
            "v" to 1,
            "kind" to "saved",
            *listOfNotNull(me.key?.let { key -> "chat" to PeopleKeys.pairChatId(key, key) }).toTypedArray(),
            "members" to JsonArray(listOf(memberJson(me))),
        ),
        "summary" to jsonOf("text" to "Избранное", "updatedAt" to now),
    )

    /** The current non-archived saved chat, if it already exists. */
    fun savedChat(sessions: Collection<SessionInfo>, settings: JsonObject?): SessionInfo? =
        sessions.firstOrNull { s -> isChat(s) && isSaved(s, settings) && s.archivedAt == null }

    /**
     * Entries without an id are dropped. Missing username or name become empty strings, a blank
     * ownerName becomes null, and admin and lead are true only when stored as true. An invalid
     * card is discarded.
     */
    fun members(metadata: JsonObject?): List<Member> =
        getArr(get(get(metadata, "homeagentPeopleV1"), "members")).orEmpty().mapNotNull { m ->
            val id = getStr(get(m, "id")) ?: return@mapNotNull null
            Member(
                id = id,
                username = getStr(get(m, "username")).orEmpty(),
                name = getStr(get(m, "name")).orEmpty(),
                link = when (val owner = getStr(get(get(m, "link"), "owner"))) {
                    // A link needs both owner and sig, otherwise it is null; claim is optional.
                    null -> null
                    else -> getStr(get(get(m, "link"), "sig"))?.let { sig ->
                        Link(owner, sig, getStr(get(get(m, "link"), "claim")))
                    }
                },
                card = PeopleKeys.card(m)?.takeIf { card -> card.valid },
                role = getStr(get(m, "role")),
                ownerName = getStr(get(m, "ownerName"))?.takeIf { name -> name.isNotBlank() },
                admin = getBool(get(m, "admin")) == true,
                lead = getBool(get(m, "lead")) == true,
            )
        }

    /**
     * Only checks that the people marker exists, so the saved chat and group chats count as chats
     * too.
     */
    fun isChat(s: SessionInfo): Boolean = s.metadata?.get("homeagentPeopleV1") != null

    /** The other member from your point of view; null for groups or when there is none. */
    fun peerOf(s: SessionInfo, myId: String?): Member? =
        if (isGroup(s) || myId == null) null else members(s.metadata).firstOrNull { m -> m.id != myId }

    /** The freshest direct chat with the requested member (there may be duplicates). */
    fun chatWith(sessions: Collection<SessionInfo>, peerId: String): SessionInfo? =
        sessions.filter { s ->
            isChat(s) && !isGroup(s) && s.archivedAt == null &&
                members(s.metadata).any { m -> m.id == peerId }
        }.maxWithOrNull(compareBy<SessionInfo> { s -> getStr(s.metadata?.get("kind")) == "saved" }
            .thenBy { s -> s.modifiedAt ?: 0L })

    /** Non-archived people sessions: unread ones first, freshest ones next. */
    fun chats(sessions: Collection<SessionInfo>): List<SessionInfo> =
        sessions.filter { s -> isChat(s) && s.archivedAt == null }.sortedWith(
            compareByDescending<SessionInfo> { s -> !s.readState?.unreadState.isNullOrEmpty() }
                .thenBy { s -> -(s.modifiedAt ?: 0L) },
        )

    /**
     * Builds a message record. With [signing], the marker gets the chat, the signing key and a
     * signature over the chat, text, replied-to message id and [files]; if signing fails, the
     * record stays unsigned. [replyTo] and non-empty [files] add their own meta entries, and
     * [extra] is merged into the meta last.
     */
    fun messageRecord(
        from: Member,
        text: String,
        now: Long,
        replyTo: ReplyRef?,
        files: List<PeopleFiles.Ref>,
        signing: Signing?,
        forwardedFrom: String?,
        extra: Map<String, JsonElement>,
    ): JsonObject {
        // The signature covers this shown text rather than the raw text, so a file-only message is
        // signed over its placeholder; PeopleFiles.meta still learns separately that the typed
        // text was blank.
        val shown = if (text.isBlank()) PeopleFiles.placeholderText(files) else text
        // A blank forwardedFrom is left out entirely, and a longer one is cut to its first 120
        // characters.
        val marker = jsonOf(
            "v" to 1,
            "from" to from.id,
            "name" to from.name,
            "sentAt" to now,
            *listOfNotNull(forwardedFrom?.takeIf(String::isNotBlank)?.let { f -> "forwardedFrom" to f.take(120) })
                .toTypedArray(),
            *(signing?.let { sg ->
                runCatching {
                    // Any failure while signing is swallowed here; the record is then sent without
                    // chat, fromKey and sig rather than not sent. The signed fields include now,
                    // the same value written as sentAt, so both must stay equal for the signature
                    // to verify.
                    sg.signer.sign(
                        PeopleKeys.messageText(
                            sg.chat,
                            sg.localId,
                            sg.signer.key,
                            now,
                            shown,
                            replyTo?.localId,
                            files,
                        ),
                    )
                }.getOrNull()?.let { sig ->
                    listOf(
                        "chat" to sg.chat,
                        "fromKey" to sg.signer.key,   // embed the signing key for verifiability
                        "sig" to sig,
                    )
                }
            }.orEmpty())
                .toTypedArray(),
        )
        // Only the marker fields and the signed inputs are covered by the signature; reply meta,
        // files meta and extra are not.
        return jsonOf(
            "role" to "user",
            "content" to jsonOf("type" to "text", "text" to shown),
            "meta" to jsonOf(
                "sentFrom" to "zenmerex",
                "homeagentPeopleV1" to marker,
                *listOfNotNull(
                    replyTo?.let { r -> "homeagentReplyToV1" to Replies.meta(r) },
                    files.takeIf { refs -> refs.isNotEmpty() }
                        ?.let { refs -> "homeagentFilesV1" to PeopleFiles.meta(refs, text.isBlank()) },
                ).toTypedArray(),
                *extra.toList().toTypedArray(),  // extra meta entries, merged last
            ),
        )
    }

    /** Signing inputs passed into [messageRecord]. */
    class Signing(val chat: String, val localId: String, val signer: PeopleKeys.Signer)

    /**
     * Rebuild a chat-message record with its text replaced.  Everything else — content
     * object shape, the files meta, the replyTo join key — is preserved; [editedAt] is set
     * and the old signature fields are dropped (re-signed when [signing] is given).  When
     * the new text is blank, the placeholder caption is used and the files metadata is
     * marked placeholder.
     */
    fun editedRecord(original: JsonObject, text: String, editedAt: Long, signing: Signing? = null): JsonObject {
        val meta = original["meta"].getObj() ?: JsonObject(emptyMap())
        val files = PeopleFiles.parse(meta)
        /**
         * newText, not the raw text, is both displayed and signed, so a blank edit signs the
         * placeholder caption.
         */
        val newText = if (text.isBlank()) PeopleFiles.placeholderText(files) else text
        val plus = meta["homeagentPeopleV1"].getObj() ?: JsonObject(emptyMap())
        /**
         * A missing sentAt falls back to editedAt. Both payloads sign this original send time, so
         * an edit never moves the signed send time.
         */
        val sentAtOld = plus["sentAt"].getLong() ?: editedAt
        val content = LinkedHashMap<String, JsonElement>(original["content"].getObj() ?: JsonObject(emptyMap()))
        content["type"] = JsonPrimitive("text")
        content["text"] = JsonPrimitive(newText)
        val newPlus = LinkedHashMap<String, JsonElement>(plus)
        /**
         * Stale proofs are cleared first, so if signing is skipped or fails, no old sig over the
         * previous text survives.
         */
        for (key in listOf("chat", "fromKey", "sig", "editSig")) newPlus.remove(key)
        newPlus["editedAt"] = JsonPrimitive(editedAt)
        // Edits carry two proofs: the inner message sig over the new text, and the outer
        // editSig that adds the editedAt trailer.  If signing fails, the record stays unsigned.
        if (signing != null) runCatching {
            // The reply target's localId is part of both signed payloads. It is read from the
            // original meta, which this edit leaves unchanged.
            val editReplyToLid = Replies.parse(meta)?.localId
            val msgPayload = PeopleKeys.messageText(signing.chat, signing.localId, signing.signer.key, sentAtOld, newText, editReplyToLid, files)
            val editPayload = PeopleKeys.editedText(signing.chat, signing.localId, signing.signer.key, sentAtOld, newText, editReplyToLid, files, editedAt)
            Pair(signing.signer.sign(msgPayload), signing.signer.sign(editPayload))
        }.getOrNull()?.let { (sig, editSig) ->
            newPlus["chat"] = JsonPrimitive(signing.chat)
            newPlus["fromKey"] = JsonPrimitive(signing.signer.key)
            newPlus["sig"] = JsonPrimitive(sig)
            newPlus["editSig"] = JsonPrimitive(editSig)
        }
        val newMeta = LinkedHashMap<String, JsonElement>(meta)
        newMeta["homeagentPeopleV1"] = JsonObject(newPlus)
        meta["homeagentFilesV1"].getObj()?.let { f ->
            val nf = LinkedHashMap<String, JsonElement>(f)
            // The flag follows the caller's raw text being blank. The files block is only updated
            // when it already exists, never created.
            nf["placeholder"] = JsonPrimitive(text.isBlank())
            newMeta["homeagentFilesV1"] = JsonObject(nf)
        }
        /**
         * Top-level fields other than content and meta are copied through unchanged.
         */
        val out = LinkedHashMap<String, JsonElement>(original)
        out["content"] = JsonObject(content)
        out["meta"] = JsonObject(newMeta)
        return JsonObject(out)
    }

    /** Turn raw message rows into display [Message]s, sorted. */
    fun messages(rows: Collection<RawMessage>, myId: String?, dir: PeopleKeys.Directory? = null, chat: String? = null): List<Message> = rows.mapNotNull { r ->
        val body = r.body ?: return@mapNotNull null
        // Content may be an object with a text field or a bare string. Rows with neither are
        // dropped.
        val text = body["content"]["text"].getStr() ?: body["content"].getStr() ?: return@mapNotNull null
        val plus = body["meta"]["homeagentPeopleV1"].getObj()
        val from = plus["from"].getStr()
        val files = PeopleFiles.parse(body["meta"])
        // strip the bridge name prefix and receipt so only the real text shows
        val prefix = plus["namePrefix"].getStr()?.takeIf { it.isNotEmpty() }
        var t = if (prefix != null && text.startsWith(prefix)) text.removePrefix(prefix) else text
        // The receipt is stripped whenever a prefix is set, even if the text did not start with
        // it.
        if (prefix != null) t = BRIDGE_RECEIPT.replace(t, "")
        // Ordering is by sentAt, which falls back to createdAt, with seq breaking ties.
        Message(
            id = r.id,
            seq = r.seq,
            localId = r.localId,
            fromId = from,
            fromName = plus["name"].getStr(),
            text = t,
            at = plus["sentAt"].getLong() ?: r.createdAt,
            mine = from != null && from == myId,
            replyTo = Replies.parse(body["meta"]),
            files = files,
            placeholder = files.isNotEmpty() && PeopleFiles.isPlaceholder(body["meta"]),
            trust = dir?.let { PeopleKeys.trust(r, it, chat) } ?: PeopleKeys.Trust.Unsigned,
            forwardedFrom = plus["forwardedFrom"].getStr()?.takeIf { it.isNotBlank() },
            editedAt = plus["editedAt"].getLong(),
            notice = plus["notice"].getObj(),
            tableInvite = TableFriends.Invite.from(body["meta"]["zenmerexTableInvite"]),
        )
    }.sortedWith(compareBy<Message> { it.at }.thenBy { it.seq })

    /** One chat-room line. */
    data class Message(
        val id: String,
        val seq: Long,
        val localId: String?,
        val fromId: String?,
        val fromName: String?,
        val text: String,
        val at: Long,
        val mine: Boolean,
        val replyTo: ReplyRef? = null,
        // Attached files; the body text is their caption.
        val files: List<PeopleFiles.Ref> = emptyList(),
        // True for a row whose own content couldn't be read: its bubble text
        // is hidden (see `caption`).
        val placeholder: Boolean = false,
        // Signature trust of the row; gates editing and the edited badge.
        val trust: PeopleKeys.Trust = PeopleKeys.Trust.Unsigned,
        // Set when this row was forwarded.
        val forwardedFrom: String? = null,
        // When the message was edited. Null = never edited.
        val editedAt: Long? = null,
        // System notice payload, if this row is one.
        val notice: JsonObject? = null,
        // A decoded table invite, if this row carries one.
        val tableInvite: TableFriends.Invite? = null,
    ) {
        // Empty for placeholder rows; callers use this instead of `text`.
        val caption: String get() = if (placeholder) "" else text

        // Only own, non-forwarded, verified rows can be edited.
        val editable: Boolean
            get() = mine && forwardedFrom == null && trust == PeopleKeys.Trust.Verified

        // The edit time, shown only for verified rows.
        val editedShown: Long? get() = if (trust == PeopleKeys.Trust.Verified) editedAt else null
    }

    /**
     * Latest line in the friend's conversation for the chat-list preview.
     * Candidates are text rows, friends' reactions to my messages, and my own
     * reactions; the newest one by seq wins. Returns null when that row is mine.
     */
    fun latestFromFriend(
        rows: Collection<RawMessage>,
        myId: String?,
        group: Boolean = false,
    ): Message? {
        val live = myId.orEmpty()
        val groupReactions = Reactions.collect(rows, live, { messages(listOf(it), null).firstOrNull() != null })
        val myMsgIds = messages(rows, myId).filter { it.mine }.map { it.id }.toSet()
        val allIds = rows.map { it.id }.toSet()
        // Friends' reactions (by reaction key) mapped to the message they target.
        // In groups only targets among my messages count; in a direct chat also
        // targets that aren't loaded here.
        val latestByTargetFromFriend = HashMap<String, String>()
        for ((target, list) in groupReactions) {
            val localTarget = myMsgIds.contains(target)
            val peerTarget = allIds.contains(target)
            // A loaded target that isn't mine is skipped in both modes; only a direct chat keeps
            // targets absent from rows.
            if (!localTarget && (group || peerTarget)) continue
            for (r in list) {
                if (r.mine) continue
                // A later reaction row with the same key overwrites the earlier target.
                latestByTargetFromFriend[r.key] = target
            }
        }
        val candidates = rows.filter { r ->
            if (r.body["content"]["text"].str != null) return@filter true // any text row
            if (!Reactions.isReaction(r.body)) return@filter false
            val d = r.body["content"]["data"]
            val reactor = d["by"].str
            // A friend's reaction row is a candidate only if its id is a key of the map above.
            latestByTargetFromFriend.containsKey(r.id) || reactor == myId
        }
        // On equal seq, maxByOrNull keeps the first such row in iteration order.
        val newest = candidates.maxByOrNull { it.seq } ?: return null
        if (!Reactions.isReaction(newest.body)) {
            // A newest text row that is mine yields null; no older friend line is used.
            return messages(listOf(newest), myId).lastOrNull()?.takeIf { !it.mine }
        }
        val d = newest.body["content"]["data"]
        val reactor = d["by"].str ?: return null
        // My own reactions stay candidates so that, when newest, they hide older friend lines
        // instead of letting one through.
        if (reactor == myId) return null                          // mine — not a friend reaction
        // A blank or missing emoji also yields null rather than an older line.
        val emoji = d["emoji"].str?.takeIf { it.isNotBlank() } ?: return null
        // Not null here, since a non-mine reaction candidate must be in the map.
        val target = latestByTargetFromFriend[newest.id]
        return Message(
            id = newest.id,
            seq = newest.seq,
            localId = newest.localId,
            fromId = reactor,
            fromName = d["name"].str,
            text = Reactions.line(emoji, rows.firstOrNull { it.id == target }),
            at = newest.createdAt,
            mine = false,
        )
    }

  fun readRecord(by: String, upToSeq: Long, id: String, upToLocalId: String? = null, signing: Signing? = null): JsonObject =
    jsonOf(
      "role" to "agent", "content" to jsonOf(
        "id" to id, "type" to "event", "data" to JsonObject(buildMap<String, JsonElement> {
          put("type", JsonPrimitive("zenmerex-people-read"))
          put("v", JsonPrimitive(1))
          put("by", JsonPrimitive(by))
          put("upToSeq", JsonPrimitive(upToSeq))
          upToLocalId?.let { put("upToLocalId", JsonPrimitive(it)) }
          // Only a local-id cursor is signed; a failed signature leaves the
          // record unsigned.
          if (signing != null && upToLocalId != null) {
            val sig = runCatching {
              signing.signer.sign(PeopleKeys.readText(signing.chat, signing.localId, signing.signer.key, upToLocalId))
            }.getOrNull()
            // byKey, chat and sig are written together or not at all.
            if (sig != null) {
              put("byKey", JsonPrimitive(signing.signer.key))
              put("chat", JsonPrimitive(signing.chat))
              put("sig", JsonPrimitive(sig))
            }
          }
        })))

  fun isReadEvent(body: JsonElement?): Boolean =
    getStr(get(get(body, "content"), "type")) == "event"
      && getStr(get(get(get(body, "content"), "data"), "type")) == "zenmerex-people-read"

  /**
   * The upToLocalId row's local seq wins when that row is in the loaded window, otherwise the
   * claimed upToSeq is used, and 0 when neither resolves. Example: upToLocalId names a row at seq
   * 42 and upToSeq is 40, so this gives 42.
   */
  private fun readSeq(r: RawMessage, seqOf: Map<String, Long>): Long {
    val d = get(get(r.body, "content"), "data")
    // Prefer the local seq of the upToLocalId row; else the claimed upToSeq.
    return getStr(get(d, "upToLocalId"))?.let { seqOf[it] }
      ?: getLong(get(d, "upToSeq"))
      ?: 0L
  }

  /**
   * Rows without a localId are left out; if two rows share a localId, toMap keeps the later row's
   * seq.
   */
  private fun seqByLocalId(rows: Collection<RawMessage>): Map<String, Long> =
    rows.mapNotNull { r -> r.localId?.let { it to r.seq } }.toMap()

  /**
   * Sent time of [by]'s EARLIEST read in [rows] that covers [seq], or null when
   * no receipt in [rows] covers it.
   */
  fun readAt(
    rows: Collection<RawMessage>, by: String, seq: Long,
    accept: (RawMessage) -> Boolean = { true },
  ): Long? {
    val seqOf = seqByLocalId(rows)
    // The minimum createdAt is taken, so a later receipt that also covers seq never moves the time
    // forward.
    return rows.filter { r ->
      isReadEvent(r.body)
        && getStr(get(get(get(r.body, "content"), "data"), "by")) == by
        && accept(r)
        && readSeq(r, seqOf) >= seq
    }.minOfOrNull { it.createdAt }
  }

  /** Highest upTo seq among a member's read receipts in a loaded window. */
  fun readUpTo(rows: Collection<RawMessage>, by: String, accept: (RawMessage) -> Boolean = { true }): Long {
    val seqOf = seqByLocalId(rows)
    return rows.filter { r ->
      isReadEvent(r.body)
        && getStr(get(get(get(r.body, "content"), "data"), "by")) == by
        && accept(r)
    }.maxOfOrNull { readSeq(it, seqOf) } ?: 0L
  }

  /** Position up to which WE have read. Sending a message implies reading
   *  everything before it, so our own messages count as well as our read
   *  receipts. */
  fun myReadSeq(rows: Collection<RawMessage>, me: String): Long {
    val fromOthers = readUpTo(rows, me)
    val fromMyOwn = messages(rows, me)
      .filter { it.mine }
      .maxOfOrNull { it.seq } ?: 0L
    // Whichever is further along wins; each side counts as 0 when it has nothing.
    return maxOf(fromOthers, fromMyOwn)
  }

  /** Position up to which anyone ELSE has read; 0 when no one has. */
  fun readByOthers(
    rows: Collection<RawMessage>, myId: String?,
    accept: (RawMessage) -> Boolean = { true },
  ): Long {
    val seqOf = seqByLocalId(rows)
    return rows.filter { r ->
      isReadEvent(r.body)
        && getStr(get(get(get(r.body, "content"), "data"), "by")) != myId
        && accept(r)
    }.maxOfOrNull { readSeq(it, seqOf) } ?: 0L
  }

  /**
   * Blocked member ids mapped to their stored display names.
   */
  fun blockedNames(settings: JsonObject?): Map<String, String> {
    val names = get(settings, "homeagentBlockedV1") as? JsonObject ?: emptyMap<String, JsonElement>()
    // A value that getStr yields null for becomes an empty name; the id still counts as blocked.
    return names.mapValues { getStr(it.value).orEmpty() }
  }

  fun blocked(settings: JsonObject?): Set<String> = blockedNames(settings).keys

  /** Blocked signing keys; these match a member by key whatever name it uses. */
  fun blockedKeys(settings: JsonObject?): Set<String> =
    (get(settings, "homeagentBlockedKeysV1") as? JsonObject)?.keys ?: emptySet()

  /**
   * The key check applies only to members that carry a key.
   */
  fun isBlocked(m: Member, settings: JsonObject?): Boolean =
    m.id in blocked(settings) || m.key != null && m.key in blockedKeys(settings)

  /** Chats that are neither hidden nor shared with a blocked member. */
  fun visibleChats(sessions: Collection<SessionInfo>, settings: JsonObject?): List<SessionInfo> {
    val deleted = deleted(settings)
    return chats(sessions).filter { s ->
      deleted[s.id]?.hidden != true && members(s.metadata).none { isBlocked(it, settings) }
    }
  }

    private const val blockedV1 = "homeagentBlockedV1"

    private const val blockedKeysV1 = "homeagentBlockedKeysV1"

    private const val deletedChatsV1 = "homeagentDeletedChatsV1"

    data class Deleted(
        val upTo: Long,
        val hidden: Boolean,
    )

    /** Feed order: pinned chats first in their pin order, then the most recently created. */
    fun listedChats(sessions: Collection<SessionInfo>, settings: JsonObject?, myId: String? = null): List<SessionInfo> {
        // Chats with the user's own assistants are left out of the list.
        val bots = OwnAssistants.botKeys(settings).keys
        val pinned = pins.keys(settings).withIndex().associate { (i, k) -> k to i }
        /**
         * Unpinned chats all sort as Int.MAX_VALUE and fall through to newest createdAt. The
         * sessionKey tie-break keeps equal timestamps in a stable order.
         */
        return visibleChats(sessions, settings).filter { !OwnAssistants.isOwnChat(it, bots, myId) }
            .sortedWith(compareBy<SessionInfo> { it.sessionKey !in pins.keys(settings) }
                .thenBy { pinned[it.sessionKey] ?: Int.MAX_VALUE }
                .thenByDescending { it.createdAt }
                .thenBy { it.sessionKey })
    }

    /** Adds or removes a block in the zenmerexBlockedV1 name map, mirrored into the
        keyed set under zenmerexBlockedKeysV1. */
    fun withBlocked(settings: JsonObject, id: String, on: Boolean, name: String = "", key: String? = null): JsonObject {
        val names = blockedNames(settings).toMutableMap()
        if (on) names[id] = name else names.remove(id)
        val kinded = (settings[blockedKeysV1] as? JsonObject)?.toMutableMap() ?: mutableMapOf()
        if (on) {
            // Without a key, a block is recorded only in the name map.
            if (key != null) kinded[key] = jsonOf("id" to id, "name" to name)
        } else {
            // Removal matches either the stored id or the given key, so every keyed entry for this
            // id goes even when key is null.
            kinded.entries.removeAll { getStr(get(it.value, "id")) == id || it.key == key }
        }
        val result = settings.toMutableMap()
        result[blockedV1] = JsonObject(names.mapValues { JsonPrimitive(it.value) })
        // The keyed set is only created once something is keyed. If it already exists, it is kept
        // even when empty.
        if (kinded.isNotEmpty() || blockedKeysV1 in result) result[blockedKeysV1] = JsonObject(kinded)
        return JsonObject(result)
    }

    /**
     * Local chat deletions: messages up to upTo are hidden, while newer messages
     * still bring the chat back. A missing hidden flag reads as hidden.
     */
    fun deleted(settings: JsonObject?): Map<String, Deleted> {
        val raw = get(settings, deletedChatsV1) as? JsonObject ?: return emptyMap()
        return raw.mapNotNull { (id, value) ->
            val upTo = getLong(get(value, "upTo")) ?: return@mapNotNull null
            val hidden = getBool(get(value, "hidden")) ?: true
            id to Deleted(upTo = upTo, hidden = hidden)
        }.toMap()
    }

    fun withDeleted(settings: JsonObject, sessionId: String, upTo: Long): JsonObject {
        // A deleted chat also loses its pin.
        val settingsDisarmed = pins.withPinned(settings, sessionId, false)
        return withDeletedEntry(settingsDisarmed, sessionId, Deleted(upTo = upTo, hidden = true))
    }

    /** Clears the hidden flag only if the delete cut is still identical. */
    fun withBroughtBack(settings: JsonObject, sessionId: String, upTo: Long): JsonObject {
        // A bring-back for an older cut leaves settings unchanged, so a newer delete with a
        // different upTo stays hidden.
        val current = deleted(settings)[sessionId]?.takeIf { it.upTo == upTo } ?: return settings
        return withDeletedEntry(settings, sessionId, current.copy(hidden = false))
    }

    private fun withDeletedEntry(settings: JsonObject, sessionId: String, entry: Deleted): JsonObject {
        val allDeleted = (settings[deletedChatsV1] as? JsonObject).orEmpty().toMutableMap()
        allDeleted[sessionId] = jsonOf("upTo" to entry.upTo, "hidden" to entry.hidden)
        // Adding the pair replaces any previous deleted-chats object as a whole.
        return JsonObject(settings + (deletedChatsV1 to JsonObject(allDeleted)))
    }

    /** True if any message is newer than the delete cut. */
    fun bringsBack(rows: Collection<RawMessage>, deletedUpTo: Long): Boolean =
        messages(rows, null).any { it.seq > deletedUpTo }

    fun shownMessages(messages: List<Message>, sessionId: String, settings: JsonObject?): List<Message> {
        val deleted = deleted(settings)[sessionId] ?: return messages
        // The cut is inclusive: with upTo 40, seq 40 is hidden and seq 41 onward is shown.
        return messages.filter { it.seq > deleted.upTo }
    }

    fun isMessage(r: RawMessage): Boolean = getStr(get(get(r.body, "content"), "text")) != null

    /** Last-message line for the chat list: "Вы: ..." for own messages, otherwise the text. */
    fun preview(rows: Collection<RawMessage>, myId: String?): String? {
        val last = messages(rows, myId).lastOrNull() ?: return null
        val prefix = if (last.mine) "Вы: " else ""
        // A caption preview wins. Otherwise the first line of the text, cut to 120 characters, is
        // used.
        val body = MessagePresentation.preview(last.caption, 120)
            ?: last.text.lineSequence().first().take(120)
        return prefix + body
    }
}
