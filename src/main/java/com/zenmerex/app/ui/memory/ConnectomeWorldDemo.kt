/*
 * Answers memory requests from in-process lists: two private memories and one shared block, each a
 * list of entities, plus the block's readers, per-reader access lists, own areas and a log of
 * undoable edits. owns tells whether a method and its params belong here, and answer handles block
 * and area methods by method name. answer routes every other method by the params key, through
 * memoryOf, to one of the three lists. Edits change entities in place and keep a closure that
 * reverses the change, and the one log serves all three memories. reset rebuilds the lists from
 * fixed data and generated filler, and init runs it once.
 */
package com.zenmerex.app.ui.memory

import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import kotlinx.serialization.json.JsonElement

/**
 * Демо-витрина блоков памяти: две отдельные памяти («/mia», «/tim») и общий блок
 * `mb-DEMOWRLD`. Ответы выбираются по ключу вида `<ключ>/mia`, `/tim`,
 * `/block:mb-DEMOWRLD` и имеют ту же форму, что у методов `zenmerex.memory.*`.
 */
object ConnectomeWorldDemo {

    /** Фиктивный идентификатор блока. */
    const val BLOCK = "mb-DEMOWRLD"

    /** Имя демо-машины. */
    private const val MACHINE = "demo-pc"

    /**
     * Word pools for generated filler, one per entity kind. memory walks the keys in this
     * declaration order, so reordering or adding a kind changes every generated name and id.
     */
    private val words = mapOf(
        "person" to listOf("Ирина", "Олег", "Павел", "Света", "Денис", "Марина", "Виктор", "Юля", "Глеб", "Ника", "Роман", "Лена"),
        "project" to listOf("Отчёт за квартал", "Новый сайт", "Переезд офиса", "Ремонт кухни", "Олимпиада", "Курсовая", "Фотоальбом", "Подкаст"),
        "machine" to listOf("Рабочий ноутбук", "Сервер в офисе", "Домашний ПК", "Планшет", "Принтер"),
        "device" to listOf("Роутер", "Колонка", "Часы", "Телефон", "Наушники"),
        "org" to listOf("Школа № 12", "Банк", "Офис на Садовой", "Библиотека", "Спортклуб"),
        "place" to listOf("Квартира на Лесной", "Дача в Озёрном", "Кафе у дома", "Стадион", "Парк"),
        "topic" to listOf("Математика", "Английский", "Шахматы", "Бег по утрам", "Кот Барсик", "Чтение", "Гитара", "Рисование", "Кино", "Рецепты"),
        "repo" to listOf("Сайт семьи", "Скрипты", "Заметки"),
    )

    /**
     * status is "current" while visible, "retired" after forget and "retracted" after an undone
     * share. The answers filter on "current", so non-current entities stay in the list but vanish
     * from replies. related holds (relation, target id) pairs, and a pair is shown only while its
     * target is current in the same list.
     */
    private class Entity(
        val id: String,
        val kind: String,
        var name: String,
        val aliases: List<String> = emptyList(),
        val summary: String = "",
        val related: List<Pair<String, String>> = emptyList(),
        var status: String = "current",
        val records: Int = 2,
    )

    /**
     * A logged edit: undo is the closure that reverses it, and undone keeps it from being reversed
     * twice.
     */
    private class Edit(val id: String, val summary: String, val undo: () -> Unit, var undone: Boolean = false)

    // Сущности каждой памяти — свои.
    private val mia = mutableListOf<Entity>()
    private val tim = mutableListOf<Entity>()
    /**
     * Besides its fixed entities, this list gains entities only through block.share, which numbers
     * new ids by the list size.
     */
    private val block = mutableListOf<Entity>()
    /**
     * Reader names are stored after the last '/', and the same names key the access map.
     */
    private val readers = mutableListOf<String>()

    // Условия доступа: по каждому читателю — список открытых разделов; без записи
    // действует MemoryBlocks.DEFAULT_OPEN.
    private val access = mutableMapOf<String, List<String>>()

    // Свои разделы: id, имя и части.
    private val ownAreas = mutableListOf<Triple<String, String, JsonElement?>>()
    // Counts up the ids of new own areas, so a deleted area's number is never given again.
    private var areaIds = 0

    /**
     * save trims and lowercases names, so lookups by name must use that form; an unknown name
     * gives null.
     */
    fun ownAreaParts(name: String): JsonElement? = ownAreas.firstOrNull { it.second == name }?.third
    fun ownAreaNames(): List<String> = ownAreas.map { it.second }
    fun ownAreaId(name: String): String? = ownAreas.firstOrNull { it.second == name }?.first

    /**
     * A reader with no access entry gets MemoryBlocks.DEFAULT_OPEN, and so does a name that is not
     * a reader at all. block.update without an open array for a reader removes its entry, which
     * returns that reader to this default.
     */
    fun openTo(folder: String): List<String> = access[folder] ?: MemoryBlocks.DEFAULT_OPEN
    private var blockName = "Мой коннектом"

    /**
     * The edit log is shared by all three memories and only grows until reset. Its size numbers
     * the next edit id, and undo searches it by that id.
     */
    private val edits = mutableListOf<Edit>()

    /**
     * init must stay below every property above: object properties initialize in textual order,
     * and reset would otherwise find them still null.
     */
    init {
        reset()
    }

    /**
     * Starts from first and appends generated entities until the list holds n. first must not be
     * empty, since relation targets are picked modulo out.size and a size of zero throws.
     */
    private fun memory(prefix: String, n: Int, first: List<Entity>): MutableList<Entity> {
        val out = first.toMutableList()
        val kinds = words.keys.toList()
        var i = 0
        while (out.size < n) {
            val kind = kinds[i % kinds.size]
            val list = words.getValue(kind)
            // Step i cycles the 8 kinds and takes word i / 8 of that kind's pool, adding a counter
            // once the pool runs out. For repo (3 words), i = 7 gives "Сайт семьи", while i = 31
            // gives index 3 % 3 = 0 plus " 2", so "Сайт семьи 2". The growing counters keep names
            // fresh, so the loop ends.
            val name = list[(i / kinds.size) % list.size] + if (i / kinds.size >= list.size) " ${i / kinds.size / list.size + 1}" else ""
            // A name already present is skipped, but i still advances, so generated ids have gaps.
            // In the mia list, i = 9 lands on project word 1, "Новый сайт", which first already
            // holds, so no "e-M9" exists.
            if (out.none { it.name == name }) {
                // Targets are indexes into what exists so far, so a new entity links only to
                // earlier ones. Only even steps also get a "uses" link, and records cycles from 1
                // to 5.
                val target = out.getOrNull((i * 7) % out.size)
                val alt = out.getOrNull((i * 3 + 1) % out.size)
                out += Entity(
                    id = "e-$prefix${i}", kind = kind, name = name,
                    related = listOfNotNull(
                        target?.let { "connected_to" to it.id },
                        if (i % 2 == 0) alt?.let { "uses" to it.id } else null,
                    ),
                    records = 1 + i % 5,
                )
            }
            i++
        }
        return out
    }

    /**
     * areaIds is not cleared here, so own-area ids stay unique across resets. edits is cleared, so
     * edit ids restart at "me-WDEMO1".
     */
    fun reset() {
        mia.clear(); tim.clear(); block.clear(); edits.clear(); readers.clear(); access.clear(); ownAreas.clear()
        blockName = "Мой коннектом"
        mia += memory(
            "M", 70,
            listOf(
                Entity("e-MSASHA", "person", "Саша", summary = "Хозяин: дизайнер"),
                Entity("e-MPC", "machine", "Домашний ПК", related = listOf("owned_by" to "e-MSASHA")),
                Entity("e-MSITE", "project", "Новый сайт", summary = "Сдаём в декабре", related = listOf("works_on" to "e-MSASHA")),
            ),
        )
        tim += memory(
            "T", 45,
            listOf(
                Entity("e-TSASHA", "person", "Саша"),
                Entity("e-TSCHOOL", "org", "Школа № 12"),
                Entity("e-TMATH", "topic", "Математика", related = listOf("part_of" to "e-TSCHOOL")),
            ),
        )
        block += listOf(
            Entity("e-WSASHA", "person", "Саша", aliases = listOf("вы"), summary = "Хозяин дома: дизайнер, бегает по утрам"),
            Entity("e-WANNA", "person", "Аня", aliases = listOf("сестра"), summary = "Сестра Саши, живёт в Казани", related = listOf("connected_to" to "e-WSASHA")),
            Entity("e-WMOM", "person", "Мама", summary = "Живёт на даче с мая по сентябрь", related = listOf("connected_to" to "e-WSASHA", "uses" to "e-WDACHA")),
            Entity("e-WKIRILL", "person", "Кирилл", aliases = listOf("Кир"), summary = "Друг со школы", related = listOf("connected_to" to "e-WSASHA")),
            Entity("e-WFLAT", "place", "Квартира на Лесной", summary = "Дом Саши"),
            Entity("e-WDACHA", "place", "Дача в Озёрном", aliases = listOf("дача")),
            Entity("e-WPC", "machine", "Домашний ПК", aliases = listOf("компьютер в зале"), summary = "Windows 11, на нём ZenmeRex", related = listOf("owned_by" to "e-WSASHA", "part_of" to "e-WFLAT")),
            Entity("e-WNAS", "machine", "Сетевой диск «Архив»", aliases = listOf("архив"), summary = "Копии фотографий по воскресеньям", related = listOf("part_of" to "e-WFLAT")),
            Entity("e-WROUTER", "device", "Роутер", summary = "Стоит в коридоре", related = listOf("part_of" to "e-WFLAT")),
            Entity("e-WCAT", "topic", "Кот Барсик", aliases = listOf("Барсик"), summary = "4 года, ест влажный корм с индейкой", related = listOf("owned_by" to "e-WSASHA")),
            Entity("e-WSCHOOL", "org", "Школа № 12", related = listOf("connected_to" to "e-WKIRILL")),
        )
        readers += listOf("luna", "mia")
    }

    /**
     * A missing key becomes an empty string, which matches no memory.
     */
    private fun keyOf(params: JsonElement): String = params.get("key").str.orEmpty()

    /**
     * The prefix checks also cover "zenmerex.memory.blocks" and "zenmerex.memory.areas". For other
     * methods the key decides, and any "/block:" key is claimed, even though memoryOf matches only
     * this block's id.
     */
    fun owns(method: String, params: JsonElement): Boolean =
        method.startsWith("zenmerex.memory.block") || method.startsWith("zenmerex.memory.area") ||
            keyOf(params).let { it.endsWith("/mia") || it.endsWith("/tim") || "/block:" in it }

    /**
     * Only the exact BLOCK suffix selects the shared list. Any other key gives null, and answer
     * then returns null for the key-routed methods.
     */
    private fun memoryOf(key: String): MutableList<Entity>? = when {
        key.endsWith("/mia") -> mia
        key.endsWith("/tim") -> tim
        key.endsWith("/block:$BLOCK") -> block
        else -> null
    }

    /**
     * entities counts only current entities, so a retracted share lowers it. access lists every
     * reader with its own entry or the default.
     */
    private fun blockJson() = jsonOf(
        "id" to BLOCK,
        "name" to blockName,
        "owner" to jsonOf("kind" to "person"),
        "auto" to true,
        "readers" to readers.toList(),
        "entities" to block.count { it.status == "current" },
        "access" to readers.associateWith { access[it] ?: MemoryBlocks.DEFAULT_OPEN },
        "areas" to MemoryBlocks.BASE_AREAS + MemoryBlocks.SENSITIVE_AREAS,
        "sensitive" to MemoryBlocks.SENSITIVE_AREAS,
        "own" to ownAreas.map { (id, name, _) -> jsonOf("id" to id, "name" to name) },
    )

    private fun islands() = listOf(
        jsonOf("id" to "is-home", "size" to 3, "names" to listOf("Ремонт кухни", "Дача", "Кошка Мурка")),
        jsonOf("id" to "is-people", "size" to 2, "names" to listOf("Саша", "Аня")),
    )

    // Сгруппированные линзы: по ключу группы — список островов.
    private fun knownLenses() = mapOf(
        "who" to listOf(
            jsonOf("id" to "is-who-e-W2", "size" to 2, "names" to listOf("Саша")),
            jsonOf("id" to "is-who-e-W3", "size" to 1, "names" to listOf("Аня")),
        ),
        "when" to listOf(jsonOf("id" to "is-when-202610", "size" to 4, "names" to listOf("октябрь 2026"))),
        "source" to listOf(
            jsonOf("id" to "is-src-as-luna", "size" to 3, "names" to listOf("luna")),
            jsonOf("id" to "is-src-chatgpt", "size" to 1, "names" to listOf("ChatGPT")),
        ),
    )

    // «lens» — общий список островов, «lenses» — острова по ключу группы.
    private fun areasJson() = jsonOf(
        "ok" to true,
        "ready" to MemoryBlocks.BASE_AREAS + MemoryBlocks.SENSITIVE_AREAS,
        "lens" to jsonOf("islands" to islands()),
        "lenses" to (mapOf("about" to islands()) + knownLenses()).mapValues { (_, v) -> jsonOf("islands" to v) },
        "areas" to ownAreas.map { (id, name, parts) -> jsonOf("id" to id, "name" to name, "parts" to parts) },
    )

    /**
     * Logs the edit and returns its id, "me-WDEMO" plus the log size after adding it, so the first
     * edit after reset is "me-WDEMO1".
     */
    private fun done(summary: String, undo: () -> Unit): JsonElement {
        val e = Edit("me-WDEMO${edits.size + 1}", summary, undo)
        edits += e
        return jsonOf("ok" to true, "edit" to jsonOf("id" to e.id, "summary" to summary))
    }

    /**
     * Block and area methods are matched by name first and need no key. Every other method needs a
     * key that memoryOf resolves, and unknown methods give null as well.
     */
    fun answer(method: String, params: JsonElement): JsonElement? {
        if (method == "zenmerex.memory.blocks") return jsonOf("ok" to true, "blocks" to listOf(blockJson()))
        if (method == "zenmerex.memory.areas") return areasJson()
        if (method == "zenmerex.memory.area.save") {
            // Names are compared and stored trimmed and lowercased: " Хобби " is saved as "хобби"
            // and clashes with an existing "хобби" under another id.
            val name = params.get("name").str?.trim()?.lowercase().orEmpty()
            val replace = params.get("id").str
            // Отклоняем пустое имя, имя стандартного раздела и дубль другого своего раздела.
            if (name.isBlank() || name in MemoryBlocks.BASE_AREAS + MemoryBlocks.SENSITIVE_AREAS ||
                ownAreas.any { it.second == name && it.first != replace }
            ) {
                return jsonOf("ok" to false, "error" to "name")
            }
            // Saving with an existing id replaces that area, keeping its id but moving it to the
            // end of the list. Without an id nothing is removed, since no stored id is null, and a
            // fresh id is drawn: the first such save after startup gets "ar-demo1".
            ownAreas.removeAll { it.first == replace }
            ownAreas += Triple(replace ?: "ar-demo${++areaIds}", name, params.get("parts"))
            return areasJson()
        }
        if (method == "zenmerex.memory.area.delete") {
            val id = params.get("id").str
            // An unknown or missing id gives not_found. Deleting also strips the id from every
            // reader's explicit open list, while readers on the default list are left as they are.
            if (!ownAreas.removeAll { it.first == id }) return jsonOf("ok" to false, "error" to "not_found")
            for (f in access.keys.toList()) access[f] = access.getValue(f) - id.orEmpty()
            return areasJson()
        }
        // Состав раздела: первые два текущих узла блока.
        if (method == "zenmerex.memory.area.members") {
            return jsonOf(
                "ok" to true,
                "engrams" to block.filter { it.status == "current" }.take(2).map { it.id },
                "records" to 2,
            )
        }
        if (method == "zenmerex.memory.area.light") {
            // With a resolved memory key this takes the first current entity. Otherwise it asks
            // ConnectomeDemo for the connectome of the same key and takes the first engram id.
            // Either way there is at most one id, and records equals that count, 0 or 1.
            val ids = memoryOf(keyOf(params))?.filter { it.status == "current" }?.take(1)?.map { it.id }
                ?: (ConnectomeDemo.answer("zenmerex.memory.connectome", jsonOf("key" to keyOf(params)))
                    ?.get("connectome")?.get("engrams").arr.orEmpty().take(1).mapNotNull { it.get("id").str })
            return jsonOf("ok" to true, "engrams" to ids, "records" to ids.size)
        }
        if (method == "zenmerex.memory.area.preview") {
            return jsonOf("ok" to true, "count" to 5, "islands" to islands())
        }
        // Creating changes nothing and returns the one existing block.
        if (method == "zenmerex.memory.block.create") return jsonOf("ok" to true, "block" to blockJson())
        if (method == "zenmerex.memory.block.update") {
            // A readers array replaces the list whole, keeping the part after the last '/':
            // "users/luna" becomes "luna". Non-string items are dropped, and access entries of
            // dropped readers stay.
            params.get("readers").arr?.let { a -> readers.clear(); readers += a.mapNotNull { it.str?.substringAfterLast('/') } }
            params.get("access").obj?.let { a ->
                for ((k, v) in a) {
                    // Per folder, an "open" array sets that reader's list, and anything else
                    // removes the entry, restoring the default.
                    val open = v.obj?.get("open").arr?.mapNotNull { it.str }
                    val folder = k.substringAfterLast('/')
                    if (open == null) access.remove(folder) else access[folder] = open
                }
            }
            params.get("name").str?.let { blockName = it }
            return jsonOf("ok" to true, "block" to blockJson())
        }
        if (method == "zenmerex.memory.block.share") {
            // Проверка сообщает чувствительный раздел, который нужно подтвердить;
            // без подтверждения «лично» перенос не выполняется.
            if (params.get("check")?.toString() == "true") return jsonOf("ok" to true, "needs" to listOf("лично"))
            val confirmed = params.get("confirm").arr.orEmpty().mapNotNull { it.str }
            if ("лично" !in confirmed) return jsonOf("ok" to false, "error" to "sensitive", "areas" to listOf("лично"))
            // Узел берётся из карточки ConnectomeDemo и добавляется в блок.
            val card = ConnectomeDemo.answer("zenmerex.memory.engram", jsonOf("id" to params.get("id").str))
                ?.get("card")
            // The card name is the match key against current block entities, so a node sharing a
            // name with one already there only logs an edit with an empty undo.
            val key = card.get("name").str ?: return jsonOf("ok" to false, "error" to "not_found")
            if (block.any { it.status == "current" && it.name == key }) {
                // Такой узел уже есть — правка записывается, но отменять нечего.
                return done("обновлено в общей памяти: «$key»") {}
            }
            // New ids use the block size plus one, which counts non-current entities too. The
            // first share after reset becomes "e-W12" after the 11 fixed entities, and a retracted
            // entity keeps its slot, so ids do not repeat. Shared entities carry no relations, and
            // kind falls back to "topic".
            val e = Entity(
                id = "e-W${block.size + 1}", kind = card.get("entityKind").str ?: "topic",
                name = key, aliases = card.get("aliases").arr.orEmpty().mapNotNull { it.str },
                summary = card.get("summary").str.orEmpty(),
            )
            block += e
            // Undo retracts rather than removes: the entity stays in the list but drops out of
            // every answer and out of the block's entities count.
            return done("в общей памяти: «$key»") { e.status = "retracted" }
        }

        val list = memoryOf(keyOf(params)) ?: return null
        val current = list.filter { it.status == "current" }
        // live resolves an id only among current entities of the selected list. An id from another
        // memory, a forgotten entity or a null id gives null.
        fun live(id: String?): Entity? = current.firstOrNull { it.id == id && it.status == "current" }

        return when (method) {
            "zenmerex.memory.connectome" ->
                jsonOf(
                    "ok" to true,
                    "connectome" to jsonOf(
                        "engrams" to current.map {
                            // Block entities report 0 facts and 0 episodes. Others report records
                            // as facts and half of it, rounded down, as episodes: records 5 gives
                            // 5 facts and 2 episodes.
                            jsonOf("id" to it.id, "kind" to it.kind, "name" to it.name, "aliases" to it.aliases,
                                "importance" to 0.5, "facts" to if (list === block) 0 else it.records, "episodes" to if (list === block) 0 else it.records / 2)
                        },
                        "synapses" to current.flatMap { e ->
                            e.related.filter { (_, to) -> live(to) != null }.map { (rel, to) -> jsonOf("from" to e.id, "to" to to, "rel" to rel) }
                        },
                    ),
                )
            "zenmerex.memory.connectome.search" -> {
                val q = params.get("query").str.orEmpty().trim().lowercase()
                // A blank query matches nothing. Otherwise the lowercased query is searched as a
                // substring of the name and of each alias, so "барс" finds "Кот Барсик" in the
                // block.
                val hits = current.filter { q.isNotEmpty() && (listOf(it.name) + it.aliases).any { n -> n.lowercase().contains(q) } }
                jsonOf("ok" to true, "hits" to hits.map { jsonOf("id" to it.id, "kind" to "entity", "label" to it.name, "entityKind" to it.kind, "sensitive" to emptyList<String>()) })
            }
            "zenmerex.memory.engram" -> {
                // Unknown or non-current ids give not_found. Non-block entities get min(records,
                // 3) generated records, so records 5 gives 3, and only the first is marked as
                // written by the owner.
                val e = live(params.get("id").str) ?: return jsonOf("ok" to false, "error" to "not_found")
                // У общего блока записей нет.
                val records = if (list === block) emptyList() else (1..e.records.coerceAtMost(3)).map { n ->
                    jsonOf(
                        "id" to "fact:f-${e.id}-$n", "kind" to "fact",
                        "text" to "${e.name}: запись $n — придумано для примера", "day" to "2026-10-${10 + n}",
                        "areas" to listOf("работа"), "sensitive" to emptyList<String>(),
                        "author" to if (n == 1) "owner" else "unknown", "by" to "sleep:2026-10-${10 + n}",
                        "sources" to emptyList<String>(), "entities" to listOf(e.id),
                    )
                }
                // Relations list only current targets, each marked outgoing. total counts the
                // generated records, and next is always null.
                jsonOf(
                    "ok" to true,
                    "card" to jsonOf(
                        "kind" to "entity", "id" to e.id, "entityKind" to e.kind, "name" to e.name, "aliases" to e.aliases,
                        "summary" to e.summary, "props" to emptyMap<String, Any>(),
                        "relations" to e.related.mapNotNull { (rel, to) -> live(to)?.let { jsonOf("rel" to rel, "id" to it.id, "name" to it.name, "kind" to it.kind, "out" to true) } },
                        "records" to records, "total" to records.size, "next" to null,
                    ),
                )
            }
            "zenmerex.memory.edit" -> {
                // forget and rename act on the entity found here. For undo, the id names an edit
                // instead. A missing entity or an unknown op yields null, which turns into the
                // "invalid" error.
                val e = live(params.get("id").str)
                when (params.get("op").str) {
                    "forget" -> if (e != null) { e.status = "retired"; done("забыто: «${e.name}»") { e.status = "current" } } else null
                    "rename" -> if (e != null) {
                        val was = e.name
                        // A missing name keeps the old one but still logs an edit.
                        e.name = params.get("name").str ?: was
                        done("переименовано: «$was» → «${e.name}»") { e.name = was }
                    } else null
                    // Отмена адресная: срабатывает только на ещё не отменённую правку с этим id.
                    "undo" -> {
                        // Because the log is shared, undo under any memory key can reverse an edit
                        // made in another memory or a share into the block. An unknown or already
                        // undone id falls through to "invalid".
                        val edit = edits.firstOrNull { it.id == params.get("id").str && !it.undone }
                        if (edit != null) {
                            // undone is set after the closure runs, so a second undo of the same
                            // id finds nothing.
                            edit.undo(); edit.undone = true
                            jsonOf("ok" to true, "edit" to jsonOf("id" to edit.id, "summary" to "отменено: ${edit.summary}"))
                        } else null
                    }
                    else -> null
                } ?: jsonOf("ok" to false, "error" to "invalid")
            }
            "zenmerex.memory.edits" ->
                jsonOf(
                    "ok" to true,
                    "edits" to edits.reversed().map {
                        // Listed newest first; every edit is labelled "world:adopt" whatever its
                        // kind, with one fixed timestamp, and status follows undone.
                        jsonOf(
                            "id" to it.id, "op" to "world:adopt", "status" to if (it.undone) "undone" else "done",
                            "summary" to it.summary, "at" to "2026-11-01T10:00:00Z", "by" to "person", "sensitive" to emptyList<String>(),
                        )
                    },
                )
            else -> null
        }
    }
}
