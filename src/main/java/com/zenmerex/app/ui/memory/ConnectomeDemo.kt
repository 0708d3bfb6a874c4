/*
 * Serves an in-process demo memory graph of people, places, machines, projects and services, with
 * fact and episode records about them, and answers memory requests as JSON. reset seeds three
 * mutable lists, and answer dispatches on the method name. Reads go through the filtered views
 * current and live, and records are shaped by recordJson. Changes made under zenmerex.memory.edit
 * only flip an entity's status or name or a record's forgotten flag. Each successful change is
 * logged by edited with a closure that reverses it, which the undo op later runs. All state lives
 * in this singleton's lists and is shared by every caller until the next reset.
 */
package com.zenmerex.app.ui.memory

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Демо-коннектом «Луны»: выдуманные объекты и записи, которые живут
 * только в памяти процесса.
 *
 * Отвечает на методы памяти zenmerex.memory.*; на прочие методы — null.
 */
object ConnectomeDemo {

    /**
     * Entities are removed only by reset; forget and merge just change status, which is what lets
     * an undo closure bring them back by resetting it.
     */
    private val entities = mutableListOf<MemoryEntity>()
    /**
     * Records also stay in the list for good; forgetting sets a flag that live filters out.
     */
    private val records = mutableListOf<MemoryRecord>()
    /**
     * Edit log in creation order; its size drives the next edit id and timestamp, and the edits
     * method lists it newest first.
     */
    private val edits = mutableListOf<Edit>()

    // Области, которые считаются чувствительными.
    private val SENSITIVE = setOf("здоровье", "деньги", "отношения", "где человек")

    /**
     * Only status "current" makes an entity visible; "retired" and "merged" hide it. related pairs
     * are relation to target id, and targets that are not current are filtered out when relations
     * are read, not here.
     */
    private class MemoryEntity(
        val id: String,
        var kind: String,
        var name: String,
        val aliases: List<String> = emptyList(),
        val summary: String = "",
        val props: Map<String, String> = emptyMap(),
        val related: List<Pair<String, String>> = emptyList(), // rel → id цели
        var status: String = "current",
    )

    /**
     * seq is the first source message number, and an episode covers seq through seq+6. owner only
     * affects the author field of facts. entities holds entity ids that need not still be current.
     */
    private class MemoryRecord(
        val id: String,
        val episode: Boolean,
        val text: String,
        val day: String,
        val entities: List<String>,
        val areas: List<String> = emptyList(),
        val seq: Long,
        val owner: Boolean = false,
        var forgotten: Boolean = false,
    )

    /**
     * undo captures the objects it must restore, and undone keeps the closure from running a
     * second time.
     */
    private class Edit(
        val id: String,
        val op: String,
        val summary: String,
        val at: String,
        val sensitive: List<String>,
        val undo: () -> Unit,
        var undone: Boolean = false,
    )

    // Id демо-чата в ссылках на источники записей.
    private const val CHAT = "demo-luna"

    /**
     * Seeding in init fills the object on first access, so answer never sees empty lists before an
     * explicit reset.
     */
    init {
        reset()
    }

    /** Возвращает коннектом к стартовому состоянию. */
    fun reset() {
        // Clearing all three lists first makes reset repeatable; without it a second call would
        // duplicate every entity and record, and old edits could still undo into objects that are
        // no longer listed.
        edits.clear()
        entities.clear()
        records.clear()

        // Ids here are unique and every lookup uses find, so a duplicate id would be shadowed by
        // the first match. e-PC2's name equals an alias of e-PC once lowercased, so a search for
        // it hits both, and as both are machines, merging one into the other passes the kind
        // check.
        val es = listOf(
            MemoryEntity(
                "e-SASHA", "person", "Саша", listOf("вы"),
                "Хозяин Луны: дизайнер, бегает по утрам",
                related = listOf(
                    "works_on" to "e-KITCHEN",
                    "works_on" to "e-ALBUM",
                ),
            ),
            MemoryEntity(
                "e-ANNA", "person", "Аня", listOf("сестра"),
                "Сестра Саши, живёт в Казани",
                related = listOf("connected_to" to "e-SASHA"),
            ),
            MemoryEntity(
                "e-MOM", "person", "Мама",
                summary = "Живёт на даче в Озёрном с мая по сентябрь",
                related = listOf(
                    "connected_to" to "e-SASHA",
                    "uses" to "e-DACHA",
                ),
            ),
            MemoryEntity(
                "e-DAD", "person", "Папа",
                summary = "Чинит всё на даче",
                related = listOf("connected_to" to "e-MOM"),
            ),
            MemoryEntity(
                "e-KIRILL", "person", "Кирилл", listOf("Кир"),
                summary = "Друг со школы, вместе бегают",
                related = listOf(
                    "connected_to" to "e-SASHA",
                    "works_on" to "e-RUN",
                ),
            ),
            MemoryEntity(
                "e-OLGA", "person", "Ольга Петровна",
                summary = "Ветеринар Барсика",
                related = listOf("part_of" to "e-VET"),
            ),
            MemoryEntity(
                "e-DIMA", "person", "Дима",
                summary = "Коллега, помогает с сайтом",
                related = listOf("works_on" to "e-SITE"),
            ),
            MemoryEntity("e-FLAT", "place", "Квартира на Лесной",
                summary = "Дом Саши"),
            MemoryEntity("e-DACHA", "place", "Дача в Озёрном", listOf("дача")),
            MemoryEntity(
                "e-KGD", "place", "Калининград",
                related = listOf("part_of" to "e-TRIP"),
            ),
            MemoryEntity(
                "e-PC", "machine", "Домашний ПК", listOf("компьютер в зале"),
                summary = "Windows 11, на нём ZenmeRex",
                props = mapOf("ОС" to "Windows 11", "где" to "зал"),
                related = listOf(
                    "owned_by" to "e-SASHA",
                    "part_of" to "e-FLAT",
                    "connected_to" to "e-NAS",
                ),
            ),
            MemoryEntity("e-LAPTOP", "machine", "Ноутбук Ани",
                related = listOf("owned_by" to "e-ANNA")),
            MemoryEntity(
                "e-NAS", "machine", "Сетевой диск «Архив»", listOf("архив"),
                summary = "Копии фотографий по воскресеньям",
                props = mapOf("объём" to "4 ТБ"),
                related = listOf("part_of" to "e-FLAT"),
            ),
            MemoryEntity("e-PHONE", "device", "Телефон Саши",
                related = listOf(
                    "owned_by" to "e-SASHA",
                    "connected_to" to "e-NAS",
                )),
            MemoryEntity("e-ROUTER", "device", "Роутер",
                summary = "Стоит в коридоре",
                related = listOf("part_of" to "e-FLAT")),
            MemoryEntity("e-SPEAKER", "device", "Колонка на кухне",
                related = listOf("part_of" to "e-FLAT")),
            MemoryEntity(
                "e-KITCHEN", "project", "Ремонт кухни",
                summary = "Перенесли на весну",
                related = listOf("part_of" to "e-FLAT"),
            ),
            MemoryEntity(
                "e-TRIP", "project", "Отпуск в ноябре", listOf("отпуск"),
                summary = "12–19 ноября, билеты куплены",
                related = listOf("works_on" to "e-SASHA"),
            ),
            MemoryEntity("e-ALBUM", "project", "Фотоальбом семьи",
                related = listOf("uses" to "e-NAS")),
            MemoryEntity("e-VET", "org", "Ветклиника «Айболит»",
                related = listOf("part_of" to "e-FLAT")),
            MemoryEntity("e-SCHOOL", "org", "Школа № 12",
                related = listOf("connected_to" to "e-KIRILL")),
            MemoryEntity("e-CAT", "topic", "Кот Барсик", listOf("Барсик"),
                summary = "4 года, ест влажный корм с индейкой",
                related = listOf(
                    "owned_by" to "e-SASHA",
                    "uses" to "e-VET",
                )),
            MemoryEntity("e-RUN", "topic", "Бег по утрам",
                related = listOf("works_on" to "e-SASHA")),
            MemoryEntity("e-SITE", "repo", "Сайт семьи",
                related = listOf("runs_on" to "e-PC")),
            MemoryEntity("e-SVC1", "service", "Облако фото",
                related = listOf("uses" to "e-PHONE")),
            MemoryEntity("e-SVC2", "service", "Почта",
                related = listOf("uses" to "e-PC")),
            MemoryEntity("e-SVC3", "service", "Банк онлайн"),
            MemoryEntity("e-SVC4", "service", "Карты"),
            MemoryEntity("e-SVC5", "service", "Музыка",
                related = listOf("uses" to "e-SPEAKER")),
            MemoryEntity("e-SVC6", "service", "Календарь"),
            MemoryEntity("e-PC2", "machine", "Компьютер в зале",
                related = listOf("part_of" to "e-FLAT")),
        )
        entities += es

        // Counter shared with the local rec function: the first record gets 100, the next 107,
        // then 114, and so on.
        var seq = 100L
        // seq follows call order, not day order; for example f-kitchen gets seq 128 while carrying
        // a later day than the episode recorded after it at 135.
        fun rec(
            id: String, episode: Boolean, text: String, day: String,
            entityIds: Array<String>, areas: List<String> = emptyList(),
            owner: Boolean = false,
        ) {
            // A record given no areas is reported by recordJson under the default area, which is
            // not sensitive.
            records += MemoryRecord(id, episode, text, day, entityIds.toList(), areas, seq, owner)
            seq += 7 // эпизод в ссылке занимает seq..seq+6
        }

        rec("episode:ep-20261005-01", true,
            "Настроили копии фотографий на «Архив»",
            "2026-10-05", arrayOf("e-NAS", "e-PHONE", "e-SASHA", "e-ALBUM"))
        rec("fact:f-backup", false,
            "Фото копируем на «Архив» по воскресеньям, не в облако",
            "2026-10-05", arrayOf("e-NAS", "e-SASHA"), owner = true)
        rec("fact:f-pc-os", false,
            "На домашнем ПК стоит Windows 11",
            "2026-10-07", arrayOf("e-PC"))
        rec("episode:ep-20261009-02", true,
            "Выбирали плитку для кухни",
            "2026-10-09", arrayOf("e-KITCHEN", "e-SASHA", "e-DAD"))
        rec("fact:f-kitchen", false,
            "Ремонт кухни переносим на весну",
            "2026-10-24", arrayOf("e-KITCHEN"), owner = true)
        rec("episode:ep-20261012-01", true,
            "Разговор о поездке в Калининград",
            "2026-10-12", arrayOf("e-TRIP", "e-KGD", "e-SASHA", "e-ANNA"))
        rec("fact:f-trip", false,
            "Отпуск: Калининград, 12–19 ноября, билеты куплены",
            "2026-10-12", arrayOf("e-TRIP", "e-KGD"))
        // One of the four seeded records with an area in SENSITIVE, so its JSON carries a
        // non-empty sensitive list, and forgetting it logs that area on the edit.
        rec("fact:f-trip-money", false,
            "На отпуск откладываем 120 000 ₽",
            "2026-10-13", arrayOf("e-TRIP", "e-SASHA"), listOf("деньги"))
        rec("fact:f-gift", false,
            "Подарок Ане — до 2 ноября",
            "2026-10-20", arrayOf("e-ANNA", "e-SASHA"), owner = true)
        rec("episode:ep-20261021-03", true,
            "Аня рассказала про новую работу в Казани",
            "2026-10-21", arrayOf("e-ANNA"))
        rec("fact:f-cat-food", false,
            "Барсик ест только влажный корм с индейкой",
            "2026-10-15", arrayOf("e-CAT"), owner = true)
        rec("fact:f-cat-vet", false,
            "Барсику прививка у Ольги Петровны 12 ноября",
            "2026-10-28", arrayOf("e-CAT", "e-OLGA", "e-VET"), listOf("здоровье"))
        // Although sensitive, this is an episode, and the forget op rejects episodes, so it stays
        // visible.
        rec("episode:ep-20261028-02", true,
            "Барсик прихворнул: записали к ветеринару",
            "2026-10-28", arrayOf("e-CAT", "e-OLGA", "e-VET"), listOf("здоровье"))
        rec("fact:f-mom-dacha", false,
            "Мама живёт на даче с мая по сентябрь",
            "2026-10-03", arrayOf("e-MOM", "e-DACHA"))
        rec("fact:f-mom-health", false,
            "Маме — давление мерить по утрам",
            "2026-10-18", arrayOf("e-MOM"), listOf("здоровье"))
        rec("episode:ep-20261019-01", true,
            "Папа починил насос на даче",
            "2026-10-19", arrayOf("e-DAD", "e-DACHA", "e-MOM"))
        rec("fact:f-run", false,
            "Бегаем с Кириллом по вторникам и четвергам в 7:00",
            "2026-10-08", arrayOf("e-RUN", "e-KIRILL", "e-SASHA"), owner = true)
        rec("episode:ep-20261022-02", true,
            "Первая пробежка 10 км",
            "2026-10-22", arrayOf("e-RUN", "e-KIRILL"))
        rec("fact:f-router", false,
            "Роутер стоит в коридоре, пароль на наклейке",
            "2026-10-06", arrayOf("e-ROUTER", "e-FLAT"))
        rec("fact:f-site", false,
            "Сайт семьи собирает Дима на домашнем ПК",
            "2026-10-16", arrayOf("e-SITE", "e-DIMA", "e-PC"))
        rec("fact:f-laptop", false,
            "Ноутбук Ани — старый, на нём только почта",
            "2026-10-11", arrayOf("e-LAPTOP", "e-ANNA"))
    }

    /**
     * Both views are rebuilt on every access, so a status or flag change is seen by the very next
     * read; each use gets a fresh list.
     */
    private val current get() = entities.filter { it.status == "current" }
    private val live get() = records.filter { !it.forgotten }
    /**
     * Matches on the record's stored entity ids, so records keep pointing at an entity even after
     * it is retired or merged.
     */
    private fun about(id: String) = live.filter { id in it.entities }

    /**
     * The long body is produced only when body is true and the record is an episode; the engram
     * record card asks for it, entity pages do not.
     */
    private fun recordJson(r: MemoryRecord, body: Boolean = false): JsonObject {
        // The default area is not in SENSITIVE, so records without areas always report an empty
        // sensitive list.
        val areas = r.areas.ifEmpty { listOf("личное") }
        // Facts get type, author and by, episodes get null there. The source ref is the chat id
        // plus seq, and for an episode also seq+6; for example, the episode at seq 100 gives
        // "demo-luna:100-106" and the fact at 107 gives "demo-luna:107". Facts quote the first 60
        // characters of their text.
        return jsonOf(
            "id" to r.id,
            "kind" to if (r.episode) "episode" else "fact",
            "type" to if (r.episode) null else "other",
            "text" to r.text,
            "day" to r.day,
            "at" to r.day,
            "areas" to areas,
            "sensitive" to areas.filter { it in SENSITIVE },
            "author" to if (r.episode) null else if (r.owner) "owner" else "unknown",
            "by" to if (r.episode) null else "sleep:${r.day}",
            "sources" to listOf(
                jsonOf(
                    "ref" to "$CHAT:${r.seq}${if (r.episode) "-${r.seq + 6}" else ""}",
                    "quote" to if (r.episode) null else r.text.take(60),
                    "session" to CHAT,
                    "seq" to r.seq,
                ),
            ),
            "entities" to r.entities,
            "body" to if (body && r.episode)
                "${r.text}. Так это записала Луна из разговора: всё выдумано для примера."
            else null,
        )
    }

    /**
     * Callers apply the change first and then pass its inverse as undo; this only logs it and
     * builds the success reply.
     */
    private fun edited(
        op: String, summary: String, sensitive: List<String> = emptyList(),
        undo: () -> Unit,
    ): JsonElement {
        // Ids count from 1 by list size and never repeat until reset empties the log. The minute
        // digit of the timestamp is the size modulo 10, so the third edit gets minute 02 and the
        // eleventh wraps back to 00.
        val e = Edit("me-DEMO${edits.size + 1}", op, summary,
            "2026-11-01T10:0${edits.size % 10}:00Z", sensitive, undo)
        edits += e
        return jsonOf("ok" to true, "edit" to jsonOf("id" to e.id, "summary" to e.summary))
    }

    /** Ответ демо-коннектома на метод либо null, если метод не из памяти. */
    fun answer(method: String, params: JsonElement): JsonElement? = when (method) {
        "zenmerex.memory.connectome" -> jsonOf("ok" to true, "connectome" to jsonOf(
            "engrams" to current.map { e ->
                val rs = about(e.id)
                // importance is a constant 0.5, and the fact and episode counts come from live
                // records that list this entity. The synapses below keep only edges whose target
                // is also current, so retiring or merging an entity hides its node and every edge
                // pointing at it.
                jsonOf(
                    "id" to e.id, "kind" to e.kind, "name" to e.name,
                    "aliases" to e.aliases, "importance" to 0.5,
                    "facts" to rs.count { !it.episode },
                    "episodes" to rs.count { it.episode },
                )
            },
            "synapses" to current.flatMap { e ->
                e.related.filter { (_, to) ->
                    current.any { it.id == to }
                }.map { (rel, to) -> jsonOf("from" to e.id, "to" to to, "rel" to rel) }
            },
        ))

        "zenmerex.memory.connectome.search" -> {
            // A missing or non-string query becomes an empty string; trimming and lowercasing make
            // the match case-insensitive.
            val q = (getStr(get(params, "query")) ?: "").trim().lowercase()
            // Entity hits match the name or any alias as a substring, record hits match the text;
            // entity hits come first in the list.
            val hits = current.filter { e ->
                (listOf(e.name) + e.aliases).any { it.lowercase().contains(q) }
            }.map { jsonOf("id" to it.id, "kind" to "entity", "label" to it.name,
                "entityKind" to it.kind, "sensitive" to emptyList<String>()) } +
                live.filter { it.text.lowercase().contains(q) }.map { r ->
                    jsonOf("id" to r.id, "kind" to if (r.episode) "episode" else "fact",
                        "label" to r.text, "day" to r.day,
                        "sensitive" to r.areas.filter { it in SENSITIVE })
                }
            // An empty query would match everything through contains(""), so it returns no hits
            // instead.
            jsonOf("ok" to true, "hits" to if (q.isEmpty()) emptyList() else hits)
        }

        "zenmerex.memory.engram" -> {
            // A missing id becomes an empty string, which matches no seeded record or entity and
            // ends in not_found.
            val id = getStr(get(params, "id")) ?: ""
            // Records are checked before entities; seeded record ids start with a kind prefix and
            // entity ids with "e-", so at most one of the two matches.
            val r = live.find { it.id == id }
            val e = current.find { it.id == id }
            when {
                // запись: карта с телом эпизода и связанными объектами
                r != null -> jsonOf(
                    "ok" to true,
                    "card" to jsonOf(
                        "kind" to "record",
                        "record" to recordJson(r, body = true),
                        "entities" to r.entities.mapNotNull { eid ->
                            current.find { it.id == eid }?.let {
                                // Linked entities that are no longer current are dropped by
                                // mapNotNull rather than reported.
                                jsonOf("id" to it.id, "name" to it.name, "kind" to it.kind)
                            }
                        },
                    ),
                )

                // объект: связи и записи о нём страницами по 30
                e != null -> {
                    // Sorts on the day string; the seeded days share one fixed-width
                    // year-month-day form, so string order is calendar order, newest first.
                    val all = about(e.id).sortedByDescending { it.day }
                    // cursor is an offset into the sorted list and defaults to 0. With 45 records,
                    // cursor 0 returns 30 and next 30, and cursor 30 returns 15 and next null.
                    val cursor = getLong(get(params, "cursor"))?.toInt() ?: 0
                    val page = all.drop(cursor).take(30)
                    // Outgoing relations to current targets come first, then incoming ones from
                    // current entities, marked with out false; both directions appear if two
                    // entities point at each other.
                    val rel = e.related.mapNotNull { (rel, to) ->
                        current.find { it.id == to }
                            ?.let { jsonOf("rel" to rel, "id" to it.id, "name" to it.name, "kind" to it.kind, "out" to true) }
                    } + current.flatMap { other ->
                        other.related.filter { it.second == e.id }.map { (rel, _) ->
                            jsonOf("rel" to rel, "id" to other.id, "name" to other.name, "kind" to other.kind, "out" to false)
                        }
                    }
                    // total counts every live record about the entity, not just this page.
                    jsonOf(
                        "ok" to true,
                        "card" to jsonOf(
                            "kind" to "entity", "id" to e.id, "entityKind" to e.kind,
                            "name" to e.name, "aliases" to e.aliases, "summary" to e.summary,
                            "props" to e.props, "relations" to rel,
                            "records" to page.map { recordJson(it) },
                            "total" to all.size,
                            "next" to (if (cursor + 30 < all.size) cursor + 30 else null),
                        ),
                    )
                }

                else -> jsonOf("ok" to false, "error" to "not_found")
            }
        }

        "zenmerex.memory.edits" -> jsonOf("ok" to true, "edits" to edits.reversed().map { ed ->
            jsonOf(
                "id" to ed.id, "op" to ed.op,
                "status" to if (ed.undone) "undone" else "done",
                "summary" to ed.summary, "at" to ed.at,
                "by" to "person", "sensitive" to ed.sensitive,
            )
        })

        "zenmerex.memory.edit" -> {
            val id = getStr(get(params, "id")) ?: ""
            // Only current entities match, so forgetting, renaming or merging into a retired or
            // merged entity fails.
            val e = current.find { it.id == id }
            // A missing op gives null and falls to the invalid branch.
            when (getStr(get(params, "op"))) {
                "forget" -> {
                    val r = live.find { it.id == id }
                    when {
                        // If an id ever matched both an entity and a record, the entity branch
                        // wins.
                        e != null -> {
                            // Retiring hides the entity and its synapses, while records that
                            // mention it remain live.
                            e.status = "retired"
                            edited("world:retire", "забыто: «${e.name}»") { e.status = "current" }
                        }

                        // забываются только факты, эпизоды остаются
                        r != null && !r.episode -> {
                            // A forgotten fact disappears from search, entity counts and record
                            // pages, and engram then answers not_found for it.
                            r.forgotten = true
                            // The record's sensitive areas are copied onto the edit, so the edit
                            // list shows what kind of data was forgotten.
                            edited("record:retire", "забыто: факт «${r.text}»",
                                r.areas.filter { it in SENSITIVE }) { r.forgotten = false }
                        }

                        else -> jsonOf("ok" to false, "error" to "invalid")
                    }
                }

                "rename" -> {
                    // The name is trimmed; a missing one becomes empty and fails the length check
                    // below.
                    val name = getStr(get(params, "name"))?.trim() ?: ""
                    when {
                        e == null -> jsonOf("ok" to false, "error" to "not_found")

                        // имя короче двух букв и дубль внутри вида отклоняются
                        name.length < 2 || current.any {
                            // The duplicate check is case-insensitive, limited to the same kind,
                            // and skips the entity itself, so changing only the letter case of its
                            // own name is allowed.
                            it.id != e.id && it.kind == e.kind &&
                                it.name.equals(name, ignoreCase = true)
                        } -> jsonOf("ok" to false, "error" to "invalid")

                        else -> {
                            // The previous name is captured so the undo closure can write it back.
                            val was = e.name
                            e.name = name
                            edited("world:rename", "переименовано: «$was» → «$name»") { e.name = was }
                        }
                    }
                }

                "merge" -> {
                    // Entries that are not strings or do not name a current entity are dropped
                    // silently.
                    val others = ((getArr(get(params, "ids")) ?: emptyList())
                        .mapNotNull { x -> current.find { it.id == getStr(x) } })
                    when {
                        // not_found when the target is not current or none of the given ids
                        // survived the filter.
                        e == null || others.isEmpty() -> jsonOf("ok" to false, "error" to "not_found")
                        // Every entity to merge must share the target's kind; one mismatch rejects
                        // the whole merge.
                        others.any { it.kind != e.kind } -> jsonOf("ok" to false, "error" to "invalid")
                        else -> {
                            // Merged entities are only hidden; their records and relations are not
                            // moved to the target.
                            others.forEach { it.status = "merged" }
                            edited("world:merge",
                                "склеено: ${others.joinToString(", ") { "«${it.name}»" }} → «${e.name}»"
                            ) { others.forEach { it.status = "current" } }
                        }
                    }
                }

                "undo" -> {
                    // Here id names an edit, not an entity. Unknown or already undone edits give
                    // unchanged, and a successful undo marks the edit undone but adds no new edit.
                    edits.find { it.id == id }?.takeIf { !it.undone }?.let {
                        // Runs the captured inverse, which writes back the status, flag or name
                        // saved when the edit was made.
                        it.undo()
                        it.undone = true
                        jsonOf("ok" to true, "edit" to jsonOf("id" to it.id, "summary" to "отменено: ${it.summary}"))
                    } ?: jsonOf("ok" to false, "error" to "unchanged")
                }

                else -> jsonOf("ok" to false, "error" to "invalid")
            }
        }

        else -> null
    }
}
