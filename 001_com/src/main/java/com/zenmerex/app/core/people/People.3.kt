package com.zenmerex.app.core.people

import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.str
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object People {

    /** Состояние дружбы между пользователями. */
    enum class Relation {
        None, Requested, Pending, Friend, Rejected;
        companion object {
            /** Разбор значения из метадаты; неизвестное или отсутствующее — None. */
            fun of(s: String?): Relation = when (s) {
                "requested" -> Requested
                "pending" -> Pending
                "friend" -> Friend
                "rejected" -> Rejected
                else -> None
            }
        }
    }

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
}
