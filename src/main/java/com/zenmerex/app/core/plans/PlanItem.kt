/*
 * Converts plan records between an immutable data class and HJSON/JSON objects, one record per
 * file. On load, parse turns text into a JSON tree and from checks the version, the type and the
 * required keys, and tolerant sub-parsers drop bad nested data. Keys not in KNOWN go into extra.
 * On save, toJson writes extra first and then the known fields, so unrecognised keys survive a
 * load-save round trip. Empty or default values are left out of the output, and from reads them
 * back as the same defaults.
 */
package com.zenmerex.app.core.plans

import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.people.PeopleFiles
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import java.util.UUID

/**
 * Один HJSON-файл = один PlanItem. Поля, которые приложение не знает, переносятся в [extra]
 * и сохраняются при записи.
 */
data class PlanItem(
    val id: String,
    val type: PlanType,
    val title: String,
    val text: String? = null,
    val done: Boolean = false,
    val doneAt: Long? = null,
    val at: String? = null,
    val end: String? = null,
    val tz: String? = null,
    val repeat: PlanRepeat? = null,
    val remind: PlanRemind? = null,
    val doneDates: List<String> = emptyList(),
    val createdAt: Long,
    val updatedAt: Long,
    val by: String? = null,
    val updatedBy: String? = null,
    val archived: Boolean = false,
    /** Закреплён (ключ `pinned`). */
    val pinned: Boolean = false,
    /** Папка записи (ключ `folder`). */
    val folder: String? = null,
    /** Привязанный к записи файл (ключ `file`). */
    val file: PeopleFiles.Ref? = null,
    /** Привязанные к записи файлы (ключ `files`). */
    val files: List<PeopleFiles.Ref> = emptyList(),
    /** Неизвестные ключи — переносим как есть. */
    val extra: Map<String, JsonElement> = emptyMap(),
) {
    /**
     * Builds the map step by step through putOrRemove, so a known field that is null, false or
     * empty ends up with no key at all, even if extra held that key.
     */
    fun toJson(): JsonObject = JsonObject(buildMap {
        putAll(extra)   // неизвестные поля — первыми, известные перезапишут при коллизии
        // The format version is always written as 1, and from rejects any other value, so changing
        // it here makes saved files unreadable.
        put("v", JsonPrimitive(1))
        put("id", JsonPrimitive(id))
        put("type", JsonPrimitive(type.id))
        put("title", JsonPrimitive(title))
        // Blank text counts as absent, so "   " is saved as no key and loads back as null.
        putOrRemove("text", text?.ifBlank { null })
        // done is kept only for Task items; a done=true on any other type is dropped on save,
        // although from still reads it.
        putOrRemove("done", if (type == PlanType.Task && done) JsonPrimitive(true) else null)
        putOrRemove("doneAt", doneAt)
        putOrRemove("at", at)
        putOrRemove("end", end)
        putOrRemove("tz", tz)
        // days is left out when empty and day when null; from reads a missing days as an empty
        // list.
        putOrRemove("repeat", repeat?.let {
            JsonObject(buildMap {
                put("every", JsonPrimitive(it.every))
                if (it.days.isNotEmpty()) put("days", JsonArray(it.days.map { d -> JsonPrimitive(d) }))
                it.day?.let { d -> put("day", JsonPrimitive(d)) }
            })
        })
        putOrRemove("remind", remind?.let {
            JsonObject(buildMap {
                put("chat", JsonPrimitive(it.chat))
                put("machine", JsonPrimitive(it.machine))
                putOrRemove("before", it.before)
                putOrRemove("after", it.after)
            })
        })
        // An empty doneDates list writes no key, which matches the empty default that from uses.
        putOrRemove("doneDates", doneDates.takeIf { it.isNotEmpty() }?.let { d -> JsonArray(d.map { JsonPrimitive(it) }) })
        putOrRemove("createdAt", createdAt)
        putOrRemove("updatedAt", updatedAt)
        putOrRemove("by", by)
        putOrRemove("updatedBy", updatedBy)
        // archived and pinned are written only when true; from treats a missing key as false.
        putOrRemove("archived", if (archived) JsonPrimitive(true) else null)
        putOrRemove("pinned", if (pinned) JsonPrimitive(true) else null)
        putOrRemove("folder", folder)
        putOrRemove("file", file?.let { PeopleFiles.refJson(it) })
        putOrRemove("files", files.takeIf { it.isNotEmpty() }?.let { fs -> JsonArray(fs.map { PeopleFiles.refJson(it) }) })
    })

    companion object {
        // Keys in this set are kept out of extra. A key that toJson writes but that is missing
        // here would be loaded both as a field and into extra.
        private val KNOWN = setOf(
            "v", "id", "type", "title", "text", "done", "doneAt", "at", "end", "tz", "repeat",
            "remind", "doneDates", "createdAt", "updatedAt", "by", "updatedBy", "archived",
            "pinned", "folder", "file", "files",
        )

        /** Разбирает уже распарсенный JsonObject. null — если не подходит под схему или разбор упал. */
        fun from(e: JsonElement?): PlanItem? {
            // The return null lines inside this inline lambda return from from itself. Any
            // exception is caught by runCatching and also becomes null.
            return runCatching {
                val o = e as? JsonObject ?: return null
                // A missing or different version rejects the whole record.
                if ((o["v"] as? JsonPrimitive)?.intOrNull != 1) return null
                val type = PlanType.of(o.str("type")) ?: return null
                // An unknown every value drops only repeat, not the record. Out-of-range entries
                // are filtered out, so days [0, 3, 9] becomes [3] and day 40 becomes null.
                val repeat = (o["repeat"] as? JsonObject)?.let { r ->
                    val every = r.str("every")?.takeIf { it == "day" || it == "week" || it == "month" } ?: return@let null
                    PlanRepeat(
                        every = every,
                        days = (r["days"] as? JsonArray ?: kotlinx.serialization.json.JsonArray(emptyList()))
                            .mapNotNull { (it as? JsonPrimitive)?.intOrNull }.filter { it in 1..7 },
                        day = (r["day"] as? JsonPrimitive)?.intOrNull?.takeIf { it in 1..31 },
                    )
                }
                // A remind without chat or machine becomes null, and the record is still kept.
                val remind = (o["remind"] as? JsonObject)?.let { r ->
                    PlanRemind(
                        chat = r.str("chat") ?: return@let null,
                        machine = r.str("machine") ?: return@let null,
                        before = (r["before"] as? JsonPrimitive)?.intOrNull,
                        after = (r["after"] as? JsonPrimitive)?.booleanOrNull,
                    )
                }
                // id, title, createdAt and updatedAt are required; if any is missing or has the
                // wrong type, the whole record is null.
                PlanItem(
                    id = o.str("id") ?: return null,
                    type = type,
                    title = o.str("title") ?: return null,
                    text = o.str("text"),
                    done = o.bool("done") == true,
                    doneAt = o.long("doneAt"),
                    at = o.str("at"),
                    end = o.str("end"),
                    tz = o.str("tz"),
                    repeat = repeat,
                    remind = remind,
                    doneDates = (o["doneDates"] as? JsonArray ?: kotlinx.serialization.json.JsonArray(emptyList()))
                        .mapNotNull { (it as? JsonPrimitive)?.contentOrNull },
                    createdAt = o.long("createdAt") ?: return null,
                    updatedAt = o.long("updatedAt") ?: return null,
                    by = o.str("by"),
                    updatedBy = o.str("updatedBy"),
                    archived = o.bool("archived") == true,
                    pinned = o.bool("pinned") == true,
                    folder = o.str("folder"),
                    file = o["file"]?.let { PeopleFiles.parseRef(it) },
                    files = (o["files"] as? JsonArray ?: emptyList<JsonElement>()).mapNotNull { PeopleFiles.parseRef(it) },
                    extra = o.filterKeys { it !in KNOWN },
                )
            }.getOrNull()
        }

        // Syntax errors from the HJSON parser also come back as null instead of being thrown.
        fun parse(text: String): PlanItem? = try {
            from(HJson.parseToJsonElement(text))
        } catch (_: Throwable) {
            null
        }

        /** Новая запись со свежим uuid. */
        fun made(
            type: PlanType,
            title: String,
            text: String? = null,
            at: String? = null,
            tz: String? = null,
            now: Long = System.currentTimeMillis(),
        ): PlanItem = PlanItem(
            id = UUID.randomUUID().toString(),
            type = type,
            title = title,
            text = text,
            at = at,
            tz = tz,
            createdAt = now,
            updatedAt = now,
            by = "app",
        )

        // Each helper returns null for a missing key, a JSON null, a non-primitive or a value that
        // does not convert.
        private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
        private fun JsonObject.long(k: String) = (this[k] as? JsonPrimitive)?.longOrNull
        private fun JsonObject.bool(k: String) = (this[k] as? JsonPrimitive)?.booleanOrNull
    }
}

/**
 * A null value removes the key, so a stale value copied from extra cannot outlive an empty field;
 * values of other types leave the map unchanged.
 */
private fun MutableMap<String, JsonElement>.putOrRemove(k: String, v: Any?) {
    when (v) {
        null -> remove(k)
        is String -> put(k, JsonPrimitive(v))
        is Number -> put(k, JsonPrimitive(v))
        is Boolean -> put(k, JsonPrimitive(v))
        is JsonElement -> put(k, v)
        else -> Unit
    }
}
