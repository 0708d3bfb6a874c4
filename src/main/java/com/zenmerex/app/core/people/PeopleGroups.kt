/*
 * Builds and edits the JSON metadata of a shared people group, and reads group event records out
 * of message rows. Each metadata function takes a JsonObject and returns a new one with the
 * "homeagentPeopleV1" block or "summary" changed; member edits go through entries and withEntries.
 * serviceRecord and memberCardRecord build agent event bodies that are signed when signing
 * succeeds. teamLinks, services and memberCards filter rows by event type, and the first and last
 * keep only the latest record per key. Rights, mayPromote and mayRemove decide what the current
 * user may do, and addedBy feeds mayRemove from member-card records.
 */
package com.zenmerex.app.core.people

import com.zenmerex.app.core.model.Delegations
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getObj
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.with
import com.zenmerex.app.core.people.People.Member
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Общие группы как раскладка metadata группы.
 */
object PeopleGroups {
    /**
     * tag appends the uuid to this prefix, so tag("abc") gives "zenmerex-people-group-abc".
     */
    const val TAG_PREFIX = "zenmerex-people-group-"

    /** Наибольшая длина названия группы. */
    const val TITLE_MAX = 128
    /** Верхняя граница числа участников. */
    const val MAX_MEMBERS = 200
    /**
     * Stored under "space" by metadata when given, and compared against by madeInAssistants.
     */
    const val SPACE_ASSISTANTS = "assistants"

    /** Тип события, привязывающего ассистента к владельцу. */
    const val TEAM_LINK_EVENT = "zenmerex-team-link"
    /** Тип служебной записи о жизни группы. */
    const val SERVICE_EVENT = "zenmerex-group-service"
    /** Виды записей о том, как группа жила. */
    val SERVICE_KINDS: Set<String> = setOf("created", "added", "removed", "left", "title", "photo", "admin")
    /** Тип события с карточкой участника. */
    const val MEMBER_CARD_EVENT = "zenmerex-group-member-card"

    fun tag(uuid: String): String = TAG_PREFIX + uuid

    /** Сводит пробелы к одному и обрезает до [TITLE_MAX]; пустое название даёт null. */
    fun normalizeTitle(s: String): String? =
        s.replace(Regex("\\s+"), " ").trim().take(TITLE_MAX).takeIf(String::isNotBlank)

    /** Начальная раскладка: автор идёт первым и отмечен ведущим. */
    fun metadata(
        me: People.Member,
        others: List<People.Member>,
        title: String,
        chat: String,
        now: Long = System.currentTimeMillis(),
        space: String? = null,
    ): JsonObject {
        // The block carries its own version, kind "group", an optional space, a nested team object
        // with its own version, the chat, the author's id as owner and the member list.
        val team = buildMap<String, JsonElement> {
            put("v", JsonPrimitive(1))
            put("kind", JsonPrimitive("group"))
            if (space != null) put("space", JsonPrimitive(space))
            put("team", JsonObject(mapOf("v" to JsonPrimitive(1))))
            put("chat", JsonPrimitive(chat))
            put("owner", JsonPrimitive(me.id))
            // The author is copied with lead = true and put first. Any other entry with the
            // author's id is dropped, and distinctBy keeps the first of repeated ids, so others
            // [b, me, b] gives [me(lead), b].
            val members = listOf(me.copy(lead = true)) + others.filter { it.id != me.id }.distinctBy { it.id }
            put("members", JsonArray(members.map { People.memberJson(it) }))
        }
        // The title goes to summary.text with updatedAt = now, the same two fields withTitle later
        // rewrites.
        return jsonOf(
            "flavor" to "people",
            "homeagentPeopleV1" to JsonObject(team),
            "summary" to jsonOf("text" to title, "updatedAt" to now),
        )
    }

    /** Создана ли группа в пространстве ассистентов. */
    fun madeInAssistants(metadata: JsonObject?): Boolean =
        getStr(metadata["homeagentPeopleV1"]["space"]) == SPACE_ASSISTANTS

    /** Подпись видимости истории для новых участников. */
    fun historyLabel(hidden: Boolean): String = if (hidden) "Скрыта" else "Видна"

    /** Пояснение к выбору видимости истории. */
    fun historyHint(hidden: Boolean): String = if (hidden)
        "Новый участник видит только то, что написано после его вступления: сообщения и файлы до него сервер ему не отдаёт."
    else
        "Новый участник видит всю переписку группы, в том числе написанную до его вступления."

    /** Владелец из metadata, иначе первый участник, отмеченный ведущим. */
    fun ownerId(metadata: JsonObject?): String? =
        getStr(metadata["homeagentPeopleV1"]["owner"])
            ?: People.members(metadata).firstOrNull { it.lead }?.id

    /** Фото группы, если оно есть. */
    fun photo(metadata: JsonObject?): PeopleFiles.Ref? =
        PeopleFiles.parseRef(metadata["homeagentPeopleV1"]["photo"])

    /**
     * Falls back to an empty object when the block is absent or not an object, so the with*
     * helpers can still add keys to such metadata.
     */
    private fun people(metadata: JsonObject) = getObj(metadata["homeagentPeopleV1"]) ?: JsonObject(emptyMap())

    /** Записи состава, у которых есть id. */
    private fun entries(metadata: JsonObject): List<JsonElement> =
        (getArr(people(metadata)["members"]) ?: emptyList())
            .filter { getStr(it["id"]) != null }

    /**
     * Replaces the members array as a whole and keeps the other keys of the block and of metadata.
     * Because callers pass lists from entries, rows with no id are dropped from the saved array.
     */
    private fun withEntries(metadata: JsonObject, list: List<JsonElement>): JsonObject =
        metadata.with("homeagentPeopleV1", people(metadata).with("members", JsonArray(list)))

    /** Добавляет участников; уже присутствующим дописывает ключи карточки, если их ещё не было. */
    fun withMembers(metadata: JsonObject, added: List<Member>): JsonObject {
        // If added repeats an id, distinctBy keeps its first occurrence, and associateBy maps each
        // id to that member.
        val incoming = added.distinctBy(Member::id).associateBy(Member::id)
        // Existing entries keep their order and are matched to incoming members by id.
        var out = entries(metadata).map { entry ->
            val m = incoming[getStr(entry["id"])]
            val card = m?.card
            // Card keys are filled only when the incoming member has a card and the entry has no
            // "key" yet, so a stored key is never overwritten.
            if (card == null || getStr(entry["key"]) != null) {
                entry
            } else {
                (entry as JsonObject)
                    .with("key", JsonPrimitive(card.key))
                    .with("ck", JsonPrimitive(card.contentKey))
                    .with("cks", JsonPrimitive(card.contentKeySig))
            }
        }
        // Incoming members whose id is not already listed are appended at the end in memberJson
        // form. With existing [a, b] and added [b, c], the result is [a, b, c], and b at most
        // gains card keys.
        val present = out.mapNotNull { getStr(it["id"]) }.toHashSet()
        out = out + incoming.values.filter { it.id !in present }.map { People.memberJson(it) }
        return withEntries(metadata, out)
    }

    /** Убирает из состава участников с данными id. */
    fun withoutMembers(metadata: JsonObject, ids: Set<String>): JsonObject =
        withEntries(metadata, entries(metadata).filterNot { getStr(it["id"]) in ids })

    /** Ставит или снимает флаг администратора у участника. */
    fun withAdmin(metadata: JsonObject, id: String, admin: Boolean): JsonObject =
        withEntries(metadata, entries(metadata).map { entry ->
            if (getStr(entry["id"]) != id) entry
            else (entry as JsonObject).with("admin", if (admin) JsonPrimitive(true) else null)
        })

    /** Обновляет название и время в summary, создавая summary при отсутствии. */
    fun withTitle(metadata: JsonObject, title: String, now: Long = System.currentTimeMillis()): JsonObject =
        metadata.with("summary", (getObj(metadata["summary"]) ?: JsonObject(emptyMap()))
            .with("text", JsonPrimitive(title)).with("updatedAt", JsonPrimitive(now)))

    /** Ставит или убирает фото группы. */
    fun withPhoto(metadata: JsonObject, photo: PeopleFiles.Ref?): JsonObject =
        metadata.with("homeagentPeopleV1", people(metadata).with("photo", photo?.let(PeopleFiles::refJson)))

    /**
     * Отмечает участника ассистентом и сохраняет подписанную привязку к владельцу.
     */
    fun withAssistant(
        metadata: JsonObject,
        id: String,
        ownerId: String,
        ownerName: String?,
        sig: String,
        claim: String? = null,
    ): JsonObject = withEntries(metadata, entries(metadata).map { entry ->
        if (getStr(entry["id"]) != id) entry else (entry as JsonObject).with("role", JsonPrimitive("assistant"))
            .with("ownerName", ownerName?.let(::JsonPrimitive))
            .with(
                "link",
                if (claim != null) jsonOf("owner" to ownerId, "sig" to sig, "claim" to claim)
                else jsonOf("owner" to ownerId, "sig" to sig),
            )
    })

    /** До какого места дочитал каждый из участников. */
    fun readUpTo(
        rows: Collection<RawMessage>,
        members: Collection<String>,
        accept: (RawMessage) -> Boolean = { true },
    ): Map<String, Long> = members.associateWith { recipient -> People.readUpTo(rows, recipient, accept) }

    /**
     * readers fills at from People.readAt. Readers with a known time come first, in ascending
     * order, and readers with null come after them.
     */
    data class Reader(val id: String, val at: Long?)

    /** Участники, кроме меня, дочитавшие до [seq]. */
    fun readerIds(
        cursors: Map<String, Long>?,
        upTo: Map<String, Long>,
        members: Collection<String>,
        myId: String?,
        seq: Long,
    ): List<String> = members.filter { it != myId && maxOf(cursors?.get(it) ?: 0, upTo[it] ?: 0) >= seq }

    /** Читатели со временем прочтения; без известного времени идут последними. */
    fun readers(
        rows: Collection<RawMessage>,
        ids: List<String>,
        seq: Long,
        accept: (RawMessage) -> Boolean = { true },
    ): List<Reader> =
        ids.map { Reader(it, People.readAt(rows, it, seq, accept)) }
            .sortedWith(compareBy({ it.at == null }, { it.at ?: 0L }))

    /**
     * sig is read from the record's "link" field, not from a field named "sig".
     */
    data class TeamLink(val by: String, val assistant: String, val owner: String, val ownerKey: String, val sig: String, val claim: String? = null)

    /** Последняя привязка от каждого участника. */
    fun teamLinks(rows: Collection<RawMessage>): List<TeamLink> = rows.sortedBy { it.seq }.mapNotNull { row ->
        val data = row.body["content"]["data"]
        // Rows are sorted by seq first, so the closing associateBy on by keeps each sender's
        // latest link. A record missing by, assistant, owner, ownerKey or link is skipped as a
        // whole; only claim is optional.
        if (getStr(row.body["content"]["type"]) != "event" || getStr(data["type"]) != TEAM_LINK_EVENT) return@mapNotNull null
        TeamLink(
            by = getStr(data["by"]) ?: return@mapNotNull null,
            assistant = getStr(data["assistant"]) ?: return@mapNotNull null,
            owner = getStr(data["owner"]) ?: return@mapNotNull null,
            ownerKey = getStr(data["ownerKey"]) ?: return@mapNotNull null,
            sig = getStr(data["link"]) ?: return@mapNotNull null,
            claim = getStr(data["claim"]),
        )
    }.associateBy(TeamLink::by).values.toList()

    /**
     * Строит служебную запись о событии группы. Если дан [signing], запись подписывается
     * его ключом; при ошибке подписи запись уходит без подписи.
     */
    fun serviceRecord(
        id: String,
        kind: String,
        by: String,
        byName: String,
        targets: List<Pair<String, Boolean>> = emptyList(),
        title: String? = null,
        signing: People.Signing? = null,
    ): JsonObject {
        // Keys written here must match what serviceText reads back: kind, by, byName, targets and
        // title.
        val data = buildMap<String, JsonElement> {
            put("type", JsonPrimitive(SERVICE_EVENT))
            put("v", JsonPrimitive(1))
            put("kind", JsonPrimitive(kind))
            put("by", JsonPrimitive(by))
            put("byName", JsonPrimitive(byName))
            // Each target pair becomes {name, assistant}. An empty list still writes an empty
            // array, and serviceText then returns null for added and removed.
            put("targets", JsonArray(targets.map { (name, assistant) -> jsonOf("name" to name, "assistant" to assistant) }))
            if (title != null) put("title", JsonPrimitive(title))
            // The signed text is built from the chat, localId, signer key, kind, byName, targets
            // and title; by is not among its inputs. A throwing signer is caught by runCatching
            // and yields no signature.
            if (signing != null) runCatching {
                signing.signer.sign(
                    PeopleKeys.serviceText(signing.chat, signing.localId, signing.signer.key, kind, byName, targets, title),
                )
            }.getOrNull()?.let { sig ->
                put("byKey", JsonPrimitive(signing.signer.key))
                // byKey, chat and sig are written only after a successful signature, so an
                // unsigned record has none of the three.
                put("chat", JsonPrimitive(signing.chat))
                put("sig", JsonPrimitive(sig))
            }
        }
        // The same agent event envelope is used by memberCardRecord, and the readers match it
        // through content.type "event" and data.type.
        return jsonOf("role" to "agent", "content" to jsonOf("id" to id, "type" to "event", "data" to JsonObject(data)))
    }

    /** Подписанные доверенные служебные записи по порядку seq. */
    fun services(rows: Collection<RawMessage>, myId: String?, trusted: (RawMessage) -> Boolean = { true }): List<Service> = rows.mapNotNull { row ->
        val data = row.body["content"]["data"]
        if (getStr(row.body["content"]["type"]) != "event" || getStr(data["type"]) != SERVICE_EVENT) return@mapNotNull null
        // Only the presence of sig is checked here. Any check of its value is left to the trusted
        // predicate, whose default accepts every row.
        if (getStr(data["sig"]) == null || !trusted(row)) return@mapNotNull null
        // Rows whose text comes back null are dropped. Ordering by seq, then id, fixes the order
        // of records that share a seq.
        serviceText(data, myId)?.let { Service(row.id, row.seq, row.createdAt, it) }
    }.sortedWith(compareBy(Service::seq).thenBy(Service::id))

    /**
     * at is the row's createdAt; seq and id are kept for ordering.
     */
    data class Service(val id: String, val seq: Long, val at: Long, val text: String)

    /** Текст служебной записи для показа; null для неизвестного вида или пустого списка целей. */
    private fun serviceText(d: JsonElement?, myId: String?): String? {
        // A kind outside SERVICE_KINDS gives null, so services hides the record.
        val kind = getStr(d["kind"])?.takeIf { it in SERVICE_KINDS } ?: return null
        // The actor is "Вы" only when by equals myId, which is never the case when by is null.
        // Otherwise it is byName when not blank, else "Участник".
        val by = getStr(d["by"]).let { if (it != null && it == myId) "Вы" else getStr(d["byName"])?.takeIf(String::isNotBlank) ?: "Участник" }
        val title = getStr(d["title"])?.takeIf(String::isNotBlank)
        // Targets without a non-blank name are dropped. The assistant flag counts only when it
        // reads as true.
        val named = getArr(d["targets"]).orEmpty().mapNotNull { getStr(it["name"])?.takeIf(String::isNotBlank)?.let { name -> name to (getBool(it["assistant"]) == true) } }
        // Only the first word of the trimmed name is used, put in the accusative. For example
        // ("Anna Petrova", true) gives "ассистента " + accusative("Anna").
        val targets = named.map { (name, assistant) -> (if (assistant) "ассистента " else "") + Delegations.accusative(name.trim().substringBefore(' ')) }
        // you picks the plural verb form that agrees with "Вы".
        val you = by == "Вы"
        // added and removed give null when no named target is left. admin uses only the first
        // named target and ignores the actor. created and title append the title only when it is
        // present and not blank.
        return when (kind) {
            "created" -> "$by ${if (you) "создали" else "создал"} группу" + (title?.let { " «$it»" } ?: "")
            "photo" -> "$by ${if (you) "изменили" else "изменил"} фото группы"
            "title" -> "$by ${if (you) "изменили" else "изменил"} название группы" + (title?.let { " на «$it»" } ?: "")
            "added" -> targets.joinToString(", ").takeIf(String::isNotBlank)?.let { "$by ${if (you) "добавили" else "добавил"} $it" }
            "removed" -> targets.joinToString(", ").takeIf(String::isNotBlank)?.let { "$by ${if (you) "удалили" else "удалил"} $it" }
            "admin" -> named.firstOrNull()?.first?.trim()?.substringBefore(' ')?.let { "$it теперь администратор" }
            "left" -> "$by ${if (you) "вышли" else "вышел"} из группы"
            else -> null
        }
    }

    /** Запись с карточкой участника без флагов admin и lead. */
    fun memberCardRecord(
        id: String,
        by: String,
        member: Member,
        signing: People.Signing?,
    ): JsonObject {
        // Flags are cleared before both serializing and signing, so the signed card and the stored
        // card match and carry no admin or lead flag.
        val portable = member.copy(admin = false, lead = false)
        val data = buildMap<String, JsonElement> {
            put("type", JsonPrimitive(MEMBER_CARD_EVENT))
            put("v", JsonPrimitive(1))
            put("by", JsonPrimitive(by))
            put("member", People.memberJson(portable))
            // The signature covers the flag-free member. It fails the same way as in
            // serviceRecord, leaving the record without byKey, chat and sig.
            if (signing != null) runCatching {
                signing.signer.sign(
                    PeopleKeys.memberCardText(signing.chat, signing.localId, signing.signer.key, portable),
                )
            }.getOrNull()?.let { sig ->
                put("byKey", JsonPrimitive(signing.signer.key))
                put("chat", JsonPrimitive(signing.chat))
                put("sig", JsonPrimitive(sig))
            }
        }
        return jsonOf("role" to "agent", "content" to jsonOf("id" to id, "type" to "event", "data" to JsonObject(data)))
    }

    /** Последняя подписанная доверенная карточка для каждого участника. */
    fun memberCards(rows: Collection<RawMessage>, trusted: (RawMessage) -> Boolean): List<MemberCard> =
        rows.sortedBy { it.seq }.mapNotNull { row ->
            val data = row.body["content"]["data"]
            // Rows that are not member-card events are skipped.
            if (getStr(row.body["content"]["type"]) != "event" || getStr(data["type"]) != MEMBER_CARD_EVENT) return@mapNotNull null
            // Unsigned rows and rows the predicate rejects are skipped.
            if (getStr(data["sig"]) == null || !trusted(row)) return@mapNotNull null
            // A card without a sender is skipped.
            val by = getStr(data["by"]) ?: return@mapNotNull null
            // Разбор тот же, что у состава в metadata.
            val body = JsonObject(
                mapOf(
                    "homeagentPeopleV1" to JsonObject(
                        mapOf("members" to JsonArray(listOfNotNull(data["member"]))),
                    ),
                ),
            )
            // A member that People.members does not parse gives no card. Flags are cleared again
            // after parsing, so a card received with admin or lead set grants neither. Since rows
            // are sorted by seq, the following associateBy keeps the latest card per member id,
            // whoever sent it.
            People.members(body).singleOrNull()?.let { MemberCard(by, it.copy(admin = false, lead = false)) }
        }.associateBy { it.member.id }.values.toList()

    /**
     * by is the id of the sender, as later compared by addedBy.
     */
    data class MemberCard(val by: String, val member: Member)

    /** Имя владельца в родительном падеже. */
    fun ownerLabel(name: String): String = Delegations.genitive(name.trim().substringBefore(' '))

    /** Права текущего пользователя в группе. */
    data class Rights(val owner: Boolean, val admin: Boolean, val member: Boolean = owner || admin) {
        // manage is owner or admin regardless of the member argument.
        val manage: Boolean get() = owner || admin
        // add follows member. rights() sets member for "owner", "admin" and "edit"; any other
        // access level gives all three flags false.
        val add: Boolean get() = member
    }

    /** Права по уровню доступа сессии. */
    fun rights(s: SessionInfo): Rights = Rights(
        s.accessLevel == "owner",
        s.accessLevel == "admin",
        s.accessLevel == "owner" || s.accessLevel == "admin" || s.accessLevel == "edit",
    )

    /** Кого я добавил сам, по карточкам участников. */
    fun addedBy(rows: Collection<RawMessage>, myId: String?): Set<String> {
        // Without my id nothing can be attributed to me.
        myId ?: return emptySet()
        // Every card row counts as trusted here, but sig must still be present. Because
        // memberCards keeps only each member's latest card, a member whose newer card came from
        // someone else is not counted.
        return memberCards(rows) { true }.filter { it.by == myId }.mapTo(HashSet()) { it.member.id }
    }

    /** Назначать администраторов может только владелец, кроме себя и владельца группы. */
    fun mayPromote(r: Rights, m: Member, myId: String?, ownerId: String?): Boolean =
        r.owner && m.id != myId && m.id != ownerId

    /**
     * Себя и владельца убрать нельзя. Владелец убирает любого, администратор — не администраторов,
     * обычный участник — добавленных им самим и своих ассистентов.
     */
    fun mayRemove(r: Rights, m: Member, myId: String?, ownerId: String?, addedByMe: Set<String> = emptySet()): Boolean {
        // Self and owner are ruled out before any rights check, so even the owner cannot remove
        // themselves.
        if (m.id == myId || m.id == ownerId) return false
        if (r.owner) return true
        // An admin may remove non-admins only, including assistants and other plain members.
        if (r.admin) return !m.admin
        // A plain member may only remove non-admins, and only those they added or assistants
        // linked to them.
        if (r.member && !m.admin) {
            if (m.id in addedByMe) return true
            // The member must be flagged as an assistant and its link owner must equal myId; a
            // null myId never matches.
            if (m.assistant && myId != null && m.link?.owner == myId) return true
        }
        // Anyone without owner, admin or member rights can remove no one.
        return false
    }

    /** Участники, кроме владельца, которых нет в [shared]. */
    fun departed(metadata: JsonObject?, shared: Set<String>, ownerId: String?): Set<String> =
        People.members(metadata).map(Member::id).filter { it != ownerId && it !in shared }.toSet()
}
