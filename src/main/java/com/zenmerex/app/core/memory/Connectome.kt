/*
 * Reads and changes an assistant's memory graph, which lives on the computer the assistant runs
 * on. assistantsOf and sphereOf choose the sessions that have a memory key. That key and the
 * session's machine id are then passed to graph, card, search, edit, edits and the theme calls.
 * Every one of these goes through call, which sends a machine RPC and turns any reply without ok
 * true into Failed, carrying text from errorText. The parse functions turn the JSON replies into
 * the data classes: entries without an id are dropped and other missing fields get defaults. The
 * sensitive labels are checked against a set of opened labels by the openIn methods.
 */
package com.zenmerex.app.core.memory

import com.zenmerex.app.core.assistants.AssistantMemoryEngine
import com.zenmerex.app.core.assistants.AssistantMemoryOverview
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getObj
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlin.math.abs

// Коннектом памяти ассистента: граф сущностей, карточки, поиск и правки
// через RPC компьютера, на котором работает ассистент.
object Connectome {
    // Виды сущностей: имя в ответе компьютера, заголовок группы, название
    // одной сущности и слот (null — без слота).
    enum class Kind(val wire: String, val title: String, val one: String, val slot: Int?) {
        /**
         * The slot numbers run 0 to 7 with no repeats; Assistant and Service have none.
         */
        Person("person", "Люди", "человек", 0),
        Assistant("assistant", "Ассистенты", "ассистент", null),
        Project("project", "Проекты", "проект", 1),
        Machine("machine", "Компьютеры", "компьютер", 2),
        Device("device", "Устройства", "устройство", 3),
        Org("org", "Организации", "организация", 4),
        Place("place", "Места", "место", 5),
        Topic("topic", "Темы", "тема", 6),
        Repo("repo", "Репозитории", "репозиторий", 7),
        Service("service", "Сервисы", "сервис", null),
        ;

        /**
         * The match compares the wire name exactly, so a null or differently cased name also falls
         * through to Topic.
         */
        companion object {
            // Неизвестный вид считается темой.
            fun of(wire: String?): Kind = entries.firstOrNull { it.wire == wire } ?: Topic
        }
    }

    // Виды, показанные сразу; сервисы — нет.
    val SHOWN_AT_FIRST: Set<Kind> = Kind.entries.toSet() - Kind.Service

    // Подпись вместо имени закрытой сущности.
    const val HIDDEN = "Скрытое"

    /**
     * The graph, card and search calls send this key set to true; edit, edits and the theme calls
     * do not.
     */
    const val ASSISTANT_KIND = "assistantKind"
    /**
     * editTheme uses this method name, and nameTheme uses the next one.
     */
    const val THEME_EDIT_RPC = "zenmerex.memory.theme.edit"
    const val THEME_NAME_RPC = "zenmerex.memory.theme.name"
    const val THEME_NAME_MAX = 40

    /**
     * out picks the direction of the wording. For example, "uses" gives "пользуется" when out is
     * true and "им пользуется" when it is false. "same_as" reads the same both ways, and any other
     * rel, including the empty rel that parseGraph stores when one is missing, gives the generic
     * phrase.
     */
    fun relationWords(rel: String, out: Boolean): String = when (rel) {
        "part_of" -> if (out) "часть" else "включает"
        "uses" -> if (out) "пользуется" else "им пользуется"
        "works_on" -> if (out) "работает над" else "над ним работают"
        "runs_on" -> if (out) "работает на" else "на нём работает"
        "owned_by" -> if (out) "принадлежит" else "владеет"
        "same_as" -> "то же, что"
        else -> "связан с"
    }

    // Ассистенты, у которых есть коннектом (см. sphereOf).
    fun assistantsOf(client: HappierClient): List<Assistants.Assistant> {
        // Both values are read once per call, so the list reflects the sessions and settings at
        // that moment.
        val settings = client.accountSettings.value
        // Assistants.list builds the candidates, and only those for which sphereOf returns a key
        // are kept.
        return Assistants.list(client.sessions.value.values, settings).filter { sphereOf(it.session) != null }
    }

    // Ключ памяти ассистента, если сессия привязана к компьютеру и на нём работает память V2; иначе null.
    fun sphereOf(session: SessionInfo): String? = Assistants.avatarKey(session)?.takeIf {
        // The key is dropped when the session has no machine id, a blank one, or a memory engine
        // other than V2; a null avatarKey also gives null.
        !session.machineId.isNullOrBlank() && AssistantMemoryEngine.runningOf(session) == AssistantMemoryEngine.Engine.V2
    }

    /**
     * One entity node of the graph, as parseGraph builds it from an element of the engrams array.
     */
    data class Engram(
        val id: String,
        val kind: Kind,
        val name: String,
        val aliases: List<String>,
        val importance: Double,
        val facts: Int,
        val episodes: Int,
        val sensitive: List<String> = emptyList(),
        // координаты x, y, z, каждая в [-1, 1]; null — не заданы.
        val at: List<Double>? = null,
        // id темы сущности; null — без темы.
        val theme: String? = null,
    ) {
        /**
         * Example: 3 facts and 2 episodes give 5 records.
         */
        val records: Int get() = facts + episodes
        /**
         * An empty sensitive list is always open. With sensitive ["a","b"] and opened {"a"}, the
         * engram is closed.
         */
        fun openIn(opened: Set<String>) = sensitive.all { it in opened }
    }

    /**
     * A directed edge between two engram ids; parseGraph does not check that either id exists
     * among the engrams.
     */
    data class Synapse(val from: String, val to: String, val rel: String)

    /**
     * A theme as parseGraph accepts it: at always holds exactly three coordinates in [-1, 1] and
     * name is never blank.
     */
    data class Theme(
        val id: String,
        val name: String,
        val at: List<Double>,
        val size: Int,
        val reset: String? = null,
    )

    /**
     * key is the assistant's memory key that graph passed in, not a field of the reply.
     */
    data class Graph(
        val assistant: String,
        val engrams: List<Engram>,
        val synapses: List<Synapse>,
        val themes: List<Theme> = emptyList(),
    ) {
        /**
         * Built once, on first use. With duplicate engram ids, associateBy keeps the last one, and
         * nameOf treats an id missing from this map as open, so it shows the given name.
         */
        val byId: Map<String, Engram> by lazy { engrams.associateBy { it.id } }

        // Имя закрытой сущности заменяется на HIDDEN.
        fun nameOf(id: String, name: String, opened: Set<String>): String =
            if ((byId[id]?.openIn(opened) ?: true).not()) HIDDEN
            else name
    }

    /**
     * A fact or an episode, read by recordOf from card replies.
     */
    data class Record(
        val id: String,
        val isEpisode: Boolean,
        val type: String?,
        val text: String,
        val day: String?,
        val areas: List<String>,
        val sensitive: List<String>,
        val author: String?,
        val by: String?,
        val sources: List<Source>,
        val entities: List<String>,
        val body: String? = null,
    ) {
        /**
         * Same rule as Engram.openIn: every label must be in opened, and no labels means open.
         */
        fun openIn(opened: Set<String>) = sensitive.all { it in opened }
    }

    /**
     * A record's source; sourceOf drops any source without a ref.
     */
    data class Source(val ref: String, val quote: String?, val session: String?, val seq: Long?)

    /**
     * out says which side this card's entity is on; relationWords takes it as its second argument
     * to pick the wording.
     */
    data class Relation(val rel: String, val id: String, val name: String, val kind: Kind, val out: Boolean)

    /**
     * parseCard returns an Entity for kind "entity", an Item for kind "record", and null
     * otherwise.
     */
    sealed interface Card {
        data class Entity(
            val id: String,
            val kind: Kind,
            val name: String,
            val aliases: List<String>,
            val summary: String,
            val props: List<Pair<String, String>>,
            val relations: List<Relation>,
            val records: List<Record>,
            val total: Int,
            val next: Int?,
            val sensitive: List<String> = emptyList(),
        ) : Card {
            // карточка открыта, только если открыты все её ярлыки.
            fun openIn(opened: Set<String>) = sensitive.all { it in opened }
        }
        /**
         * Each Triple is (id, name, kind), and the name falls back to the id when the reply has
         * none.
         */
        data class Item(val record: Record, val entities: List<Triple<String, String, Kind>>) : Card
    }

    /**
     * Example: a record hit with id "r1" and engram "e7" leads to "e7". An entity hit "e3" with no
     * engram leads to "e3".
     */
    data class Hit(
        val id: String,
        val isEntity: Boolean,
        val label: String,
        val kind: Kind?,
        val day: String?,
        val sensitive: List<String>,
        /** For a record hit, the entity the record is about, when the computer names one. */
        val engram: String? = null,
    ) {
        /** The engram the hit leads to: the entity itself, or the one its record is about. */
        val engramId: String get() = engram ?: id
        /** What matched: the entity's name or the record's words. */
        val via: Via get() = Via(label, isEntity)
    }

    /** The words a search hit matched, and whether they are a name. */
    data class Via(val label: String, val name: Boolean)

    /**
     * undone and byPerson are true only for the exact reply values "undone" and "person"; anything
     * else, including a missing field, gives false.
     */
    data class Edit(
        val id: String,
        val op: String,
        val undone: Boolean,
        val summary: String,
        val at: String,
        val byPerson: Boolean,
        val sensitive: List<String> = emptyList(),
    )

    // Код ошибки от компьютера → текст для человека; прочие коды — как в AssistantMemoryOverview.
    fun errorText(code: String?, op: String? = null): String = when (code) {
        "not_ready" -> "Память на этом компьютере ещё собирается — покажется, когда соберётся"
        "no_meaning" -> "Поиск по смыслу на этом компьютере ещё не готов — покажется, когда он соберётся"
        "small" -> "В этой теме слишком мало воспоминаний, чтобы её разделить"
        "sensitive" -> "Это чувствительное — в общую память только вашим решением"
        "partial" -> "Записалось не всё — отмените эту правку в «Правках»"
        "conflict" -> "Не отменено: после этой правки запись уже менялась"
        "owner_word" -> "Это меняется только вашими словами в разговоре с ассистентом — скажите ему"
        "unchanged" -> "Ничего не изменилось"
        "invalid" -> when (op) {
            "merge" -> "Склеить можно только записи одного вида"
            "rename" -> "Такое имя не подходит: слишком общее, или так уже зовут другую запись — тогда склейте их"
            "theme" -> "С темой так не получится"
            else -> "Так не получится"
        }
        else -> AssistantMemoryOverview.errorText(code)
    }

    // Ровно три конечных числа в [-1, 1], иначе null.
    private fun xyzOf(o: JsonElement?): List<Double>? = getArr(o)
        ?.mapNotNull { (it as? JsonPrimitive)?.doubleOrNull }
        ?.takeIf { it.size == 3 && it.all { v -> abs(v) <= Double.MAX_VALUE && v in -1.0..1.0 } }

    /**
     * A missing or non-array engrams, synapses or themes field gives an empty list. An engram
     * without an id is dropped. Otherwise the name falls back to the id, importance to 0.5, facts
     * and episodes to 0, and at is kept only when it is three numbers in [-1, 1].
     */
    fun parseGraph(assistant: String, o: JsonElement?): Graph {
        val engrams = (getArr(get(o, "engrams")) ?: emptyList()).mapNotNull { e ->
            val id = getStr(get(e, "id")) ?: return@mapNotNull null
            Engram(
                id = id,
                kind = Kind.of(getStr(get(e, "kind"))),
                name = getStr(get(e, "name")) ?: id,
                aliases = (getArr(get(e, "aliases")) ?: emptyList()).mapNotNull { getStr(it) },
                importance = (get(e, "importance") as? JsonPrimitive)?.doubleOrNull ?: 0.5,
                facts = getLong(get(e, "facts"))?.toInt() ?: 0,
                episodes = getLong(get(e, "episodes"))?.toInt() ?: 0,
                sensitive = (getArr(get(e, "sensitive")) ?: emptyList()).mapNotNull { getStr(it) },
                at = xyzOf(get(e, "at")),
                theme = getStr(get(e, "theme")),
            )
        }
        // A synapse needs both from and to; a missing rel becomes "".
        val synapses = (getArr(get(o, "synapses")) ?: emptyList()).mapNotNull { s ->
            Synapse(
                from = getStr(get(s, "from")) ?: return@mapNotNull null,
                to = getStr(get(s, "to")) ?: return@mapNotNull null,
                rel = getStr(get(s, "rel")) ?: "",
            )
        }
        // Тема без координат или без имени пропускается.
        val themes = (getArr(get(o, "themes")) ?: emptyList()).mapNotNull { t ->
            Theme(
                id = getStr(get(t, "id")) ?: return@mapNotNull null,
                at = xyzOf(get(t, "at")) ?: return@mapNotNull null,
                name = getStr(get(t, "name"))?.takeIf { it.isNotBlank() } ?: return@mapNotNull null,
                size = getLong(get(t, "size"))?.toInt() ?: 0,
                reset = getStr(get(t, "reset")),
            )
        }
        // assistant is the key the caller passed, so a Graph always names the memory it was
        // requested for.
        return Graph(assistant, engrams, synapses, themes)
    }

    /**
     * Returns null only when the id is missing. isEpisode holds only for kind "episode", and a
     * missing text becomes "".
     */
    private fun recordOf(o: JsonElement?): Record? {
        val id = getStr(get(o, "id")) ?: return null
        return Record(
            id = id,
            isEpisode = getStr(get(o, "kind")) == "episode",
            type = getStr(get(o, "type")),
            text = getStr(get(o, "text")) ?: "",
            day = getStr(get(o, "day")),
            areas = (getArr(get(o, "areas")) ?: emptyList()).mapNotNull { getStr(it) },
            sensitive = (getArr(get(o, "sensitive")) ?: emptyList()).mapNotNull { getStr(it) },
            author = getStr(get(o, "author")),
            by = getStr(get(o, "by")),
            sources = (getArr(get(o, "sources")) ?: emptyList()).mapNotNull(::sourceOf),
            entities = (getArr(get(o, "entities")) ?: emptyList()).mapNotNull { getStr(it) },
            body = getStr(get(o, "body")),
        )
    }

    /**
     * The ref is required; quote, session and seq stay null when absent.
     */
    private fun sourceOf(o: JsonElement?): Source? {
        val ref = getStr(get(o, "ref")) ?: return null
        return Source(
            ref = ref,
            quote = getStr(get(o, "quote")),
            session = getStr(get(o, "session")),
            seq = getLong(get(o, "seq")),
        )
    }

    /**
     * For an entity, the wire kind is read from entityKind, because kind is the card type. In
     * props only string values are kept, and a relation without an id is dropped; out is true only
     * for a JSON true.
     */
    fun parseCard(o: JsonElement?): Card? = when (getStr(get(o, "kind"))) {
        "entity" -> {
            // Without an id the whole card is rejected, and card turns that null into Failed.
            val id = getStr(get(o, "id")) ?: return null
            Card.Entity(
                id = id,
                kind = Kind.of(getStr(get(o, "entityKind"))),
                name = getStr(get(o, "name")) ?: id,
                aliases = (getArr(get(o, "aliases")) ?: emptyList()).mapNotNull { getStr(it) },
                summary = getStr(get(o, "summary")) ?: "",
                props = (getObj(get(o, "props")) ?: emptyMap())
                    .mapNotNull { (k, v) -> getStr(v)?.let { k to it } },
                relations = (getArr(get(o, "relations")) ?: emptyList()).mapNotNull { r ->
                    Relation(
                        rel = getStr(get(r, "rel")) ?: "",
                        id = getStr(get(r, "id")) ?: return@mapNotNull null,
                        name = getStr(get(r, "name")) ?: (getStr(get(r, "id")) ?: return@mapNotNull null),
                        kind = Kind.of(getStr(get(r, "kind"))),
                        out = getBool(get(r, "out")) == true,
                    )
                },
                records = (getArr(get(o, "records")) ?: emptyList()).mapNotNull(::recordOf),
                total = getLong(get(o, "total"))?.toInt() ?: 0,
                next = getLong(get(o, "next"))?.toInt(),
                sensitive = (getArr(get(o, "sensitive")) ?: emptyList()).mapNotNull { getStr(it) },
            )
        }
        "record" -> {
            // The record sits under the record field; if it has no id, the card is null.
            val record = recordOf(get(o, "record")) ?: return null
            val entities = (getArr(get(o, "entities")) ?: emptyList()).mapNotNull { e ->
                val id = getStr(get(e, "id")) ?: return@mapNotNull null
                // An entity without an id is skipped, while a missing name falls back to the id.
                Triple(id, getStr(get(e, "name")) ?: id, Kind.of(getStr(get(e, "kind"))))
            }
            Card.Item(record, entities)
        }
        else -> null
    }

    /**
     * The reply value is the hits array itself. kind stays null when entityKind is absent, unlike
     * the other parsers, which default to Topic.
     */
    fun parseHits(o: JsonElement?): List<Hit> = (getArr(o) ?: emptyList()).mapNotNull { h ->
        val id = getStr(get(h, "id")) ?: return@mapNotNull null
        Hit(
            id = id,
            isEntity = getStr(get(h, "kind")) == "entity",
            label = getStr(get(h, "label")) ?: id,
            kind = getStr(get(h, "entityKind"))?.let { Kind.of(it) },
            day = getStr(get(h, "day")),
            sensitive = (getArr(get(h, "sensitive")) ?: emptyList()).mapNotNull { getStr(it) },
            engram = getStr(get(h, "engram")),
        )
    }

    /**
     * Its message is always text meant for a person, either from errorText or written directly in
     * card.
     */
    class Failed(message: String) : Exception(message)

    // Ответ без `ok: true` → Failed с текстом ошибки для человека.
    internal suspend fun call(
        client: HappierClient,
        machineId: String,
        method: String,
        params: Map<String, Any?>,
        op: String? = null,
    ): JsonElement {
        /**
         * The params map is spread into pairs for jsonOf, and 30_000L is passed as the last
         * argument of machineRpc.
         */
        val r = client.machineRpc(machineId, method, jsonOf(*params.toList().toTypedArray()), 30_000L)
        /**
         * A missing ok counts the same as false. op goes along so that "invalid" can get a message
         * specific to that operation.
         */
        if (getBool(get(r, "ok")) != true) throw Failed(errorText(getStr(get(r, "error")), op))
        return r
    }

    /**
     * The reply's connectome field is parsed, and key becomes Graph.assistant.
     */
    suspend fun graph(client: HappierClient, machineId: String, key: String): Graph =
        parseGraph(key, call(client, machineId, MAP_RPC, mapOf("key" to key, ASSISTANT_KIND to true)).let { get(it, "connectome") })

    /**
     * cursor is sent as given, 0 by default. A reply whose card parseCard cannot read, or a
     * missing card field, ends in Failed instead of null.
     */
    suspend fun card(client: HappierClient, machineId: String, key: String, id: String, cursor: Int = 0): Card =
        parseCard(get(call(client, machineId, ENGRAM_RPC, mapOf("key" to key, "id" to id, "cursor" to cursor, ASSISTANT_KIND to true)), "card"))
            ?: throw Failed("компьютер ответил непонятно")

    /**
     * A reply without hits gives an empty list, not an error.
     */
    suspend fun search(client: HappierClient, machineId: String, key: String, query: String): List<Hit> =
        parseHits(get(call(client, machineId, SEARCH_RPC, mapOf("key" to key, "query" to query, ASSISTANT_KIND to true)), "hits"))

    // Возвращает id правки и её сводку.
    suspend fun edit(client: HappierClient, machineId: String, key: String, op: String, id: String, name: String? = null, ids: List<String>? = null): Pair<String, String> {
        // Passing op to call means that, for example, op "merge" with error "invalid" yields the
        // merge message. name and ids go into the params even when they are null.
        val r = call(client, machineId, EDIT_RPC, mapOf("key" to key, "op" to op, "id" to id, "name" to name, "ids" to ids), op)
        // Without edit.id the passed id is returned, and without a summary an empty string.
        return (getStr(get(get(r, "edit"), "id")) ?: id) to (getStr(get(get(r, "edit"), "summary")) ?: "")
    }

    // Возвращает имя темы из ответа, иначе переданное имя.
    suspend fun nameTheme(client: HappierClient, machineId: String, id: String, name: String?): String {
        // No op is passed, so an "invalid" error here gets the generic message.
        val r = call(client, machineId, THEME_NAME_RPC, mapOf("id" to id, "name" to name))
        // Falls back to the passed name, or to "" when that is null as well.
        return getStr(get(get(r, "theme"), "name")) ?: name ?: ""
    }

    // Возвращает id темы из ответа.
    suspend fun editTheme(client: HappierClient, machineId: String, op: String, id: String? = null, into: String? = null, key: String? = null, engram: String? = null, name: String? = null): String? {
        // op "theme" is always passed to call whatever the actual op is, so "invalid" shows the
        // theme message.
        val r = call(client, machineId, THEME_EDIT_RPC, mapOf("op" to op, "id" to id, "into" to into, "key" to key, "engram" to engram, "name" to name), "theme")
        // Null when the reply has no theme id.
        return getStr(get(get(r, "theme"), "id"))
    }

    /**
     * An edit without an id is dropped. A missing op, summary or at becomes "", and a missing
     * edits field gives an empty list.
     */
    suspend fun edits(client: HappierClient, machineId: String, key: String): List<Edit> =
        (getArr(get(call(client, machineId, EDITS_RPC, mapOf("key" to key)), "edits")) ?: emptyList()).mapNotNull { e ->
            Edit(
                id = getStr(get(e, "id")) ?: return@mapNotNull null,
                op = getStr(get(e, "op")) ?: "",
                undone = getStr(get(e, "status")) == "undone",
                summary = getStr(get(e, "summary")) ?: "",
                at = getStr(get(e, "at")) ?: "",
                byPerson = getStr(get(e, "by")) == "person",
                sensitive = (getArr(get(e, "sensitive")) ?: emptyList()).mapNotNull { getStr(it) },
            )
        }

    /**
     * Method names sent to the computer by graph, card, search, edit and edits, in that order.
     */
    const val MAP_RPC = "zenmerex.memory.connectome"
    const val ENGRAM_RPC = "zenmerex.memory.engram"
    const val SEARCH_RPC = "zenmerex.memory.connectome.search"
    const val EDIT_RPC = "zenmerex.memory.edit"
    const val EDITS_RPC = "zenmerex.memory.edits"
}
