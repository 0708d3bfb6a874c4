/*
 * Converts a versioned task record between its JSON key-value form and a typed object, and
 * provides lookup helpers for tasks. `from` checks the version and the required fields and returns
 * null on any mismatch; `toJson` writes the mutable parts back onto the original object that
 * `from` kept. The companion builds storage keys and display labels, parses labels typed by users,
 * finds a task by id or label, and reads task references from chat message metadata.
 */
package com.zenmerex.app.core.tasks

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * Задача — типизированный JsonObject key-value (task/v1). [raw] — сырой объект:
 * [toJson] накладывает изменения поверх него, чтобы неизвестные поля не терялись.
 *
 * Разбор best-effort: [from] возвращает null на любом отклонении формата.
 */
data class TaskItem(
    val id: String,
    val number: Int,
    val title: String,
    val brief: String?,
    val doneWhen: String?,
    val status: TaskStatus,
    val owner: TaskOwner,
    val runs: List<TaskRun>,
    val plane: String?,
    val parentId: String?,
    val closed: TaskClosed?,
    val events: List<TaskEvent>,
    val createdAt: Long,
    val updatedAt: Long,
    val by: String,
    val updatedBy: String?,
    val raw: JsonObject,
) {
    /**
     * For example, number 3 gives the label "З-3", which `parseLabel` turns back into 3.
     */
    val label: String get() = label(number)

    val isClosed: Boolean get() = status == TaskStatus.Closed

    /** Собрать JSON для записи: [raw] с пересобранными [status]/[closed]/[events]/[updatedAt]/[updatedBy]. */
    fun toJson(): JsonObject = JsonObject(
        raw.toMutableMap().apply {
            put("status", JsonPrimitive(status.id))
            val c = closed
            if (c != null) {
                // Unknown keys inside the previous closed object are kept, and at, by, resolution
                // and evidence overwrite their old values.
                val base = (raw["closed"] as? JsonObject).orEmpty()
                val merged = LinkedHashMap<String, JsonElement>(base)
                merged["at"] = JsonPrimitive(c.at)
                merged["by"] = JsonPrimitive(c.by)
                merged["resolution"] = JsonPrimitive(c.resolution.id)
                merged["evidence"] = JsonArray(c.evidence.map { JsonPrimitive(it) })
                put("closed", JsonObject(merged))
            } else {
                // When the task has no closure, the key is removed, so a reopened task serializes
                // without any closed data.
                remove("closed")
            }
            // Events are written from each event's own raw object, so a change to an event reaches
            // the output only through that object.
            put("events", JsonArray(events.map { it.raw }))
            put("updatedAt", JsonPrimitive(updatedAt))
            val u = updatedBy
            if (u != null) {
                put("updatedBy", JsonPrimitive(u))
            } else {
                // A null updatedBy removes the stored key instead of writing a JSON null.
                remove("updatedBy")
            }
        }
    )

    companion object {
        /** KV-ключ задачи: `@zenmerex/task/v1/<id>`. */
        const val KEY_PREFIX = "@zenmerex/task/v1/"
        // `ofChat` looks for the task reference under this key in message metadata.
        const val CHAT_META = "homeagentTaskV1"
        const val BY_APP = "app"

        fun key(id: String): String = KEY_PREFIX + id
        fun label(number: Int): String = "З-$number"

        /** Разобрать ввод пользователя в номер: "З-3", "з-3", "З3", "3". */
        fun parseLabel(value: String?): Int? {
            if (value == null) return null
            val s = value.trim()
            // An optional З or з, an optional hyphen, then 1 to 9 digits must make up the whole
            // trimmed string. Nine digits always fit in an Int. "З-3" gives 3, "З--3" has no
            // match, and "0" is rejected by the check below.
            val match = Regex("""^(?:[Зз]-?)?(\d{1,9})$""").find(s) ?: return null
            return match.groupValues[1].toIntOrNull()?.takeIf { it >= 1 }
        }

        /** Найти задачу по id или метке в произвольной карте. */
        fun find(byId: Map<String, TaskItem>, ref: String?): TaskItem? {
            if (ref == null) return null
            // An exact id match is tried before label parsing. If several tasks share a number,
            // the first one in map iteration order wins.
            byId[ref]?.let { return it }
            val number = parseLabel(ref) ?: return null
            return byId.values.firstOrNull { it.number == number }
        }

        /** Достать `(taskId, number)` из метаданных сообщения треда (null — не сообщение задачи). */
        fun ofChat(metadata: JsonObject?): Pair<String, Int>? {
            // Both a string taskId and an integer number must be present, or the message is not
            // treated as a task message.
            val meta = metadata?.get(CHAT_META) as? JsonObject ?: return null
            val id = meta.s("taskId") ?: return null
            val number = (meta["number"] as? JsonPrimitive)?.intOrNull ?: return null
            return id to number
        }

        /** Разобрать задачу из JSON-значения KV; null на любом отклонении формата. */
        fun from(e: JsonElement?): TaskItem? = runCatching {
            // Because runCatching is inline, these `return null` statements exit `from` directly,
            // and any thrown exception also becomes null.
            val o = e as? JsonObject ?: return null
            // Only version 1 is accepted, and a missing v field fails this check as well.
            if ((o["v"] as? JsonPrimitive)?.intOrNull != 1) return null

            val ownerObj = o["owner"] as? JsonObject ?: return null
            // Неполный объект закрытия не отбрасывает задачу, а даёт closed = null.
            val closed = (o["closed"] as? JsonObject)?.let { co ->
                val at = co.l("at") ?: return@let null
                val closedBy = co.s("by") ?: return@let null
                val resolution = TaskResolution.of(co.s("resolution")) ?: return@let null
                TaskClosed(
                    at = at,
                    by = closedBy,
                    resolution = resolution,
                    evidence = co.strings("evidence"),
                )
            }
            // Required fields are id, a number of at least 1, a non-blank title, a known status,
            // the owner's sessionId, the runs and events arrays, createdAt, updatedAt and by. If
            // any single event fails `TaskEvent.from`, the whole task is rejected.
            TaskItem(
                id = o.s("id") ?: return null,
                number = (o["number"] as? JsonPrimitive)?.intOrNull?.takeIf { it >= 1 } ?: return null,
                title = o.s("title")?.takeIf { it.isNotBlank() } ?: return null,
                brief = o.s("brief"),
                doneWhen = o.s("doneWhen"),
                status = TaskStatus.of(o.s("status")) ?: return null,
                owner = TaskOwner(
                    sessionId = ownerObj.s("sessionId") ?: return null,
                    name = ownerObj.s("name"),
                    assistant = ownerObj.s("assistant"),
                    machineId = ownerObj.s("machineId"),
                ),
                runs = (o["runs"] as? JsonArray)?.mapNotNull { el ->
                    val r = el as? JsonObject ?: return@mapNotNull null
                    // Run entries that are not objects or lack a sessionId are skipped rather than
                    // rejecting the task, and a missing time becomes 0.
                    TaskRun(
                        sessionId = r.s("sessionId") ?: return@mapNotNull null,
                        at = r.l("at") ?: 0L,
                        by = r.s("by"),
                    )
                } ?: return null,
                plane = o.s("plane"),
                parentId = o.s("parentId"),
                closed = closed,
                events = (o["events"] as? JsonArray)?.map { TaskEvent.from(it) ?: return null }
                    ?: return null,
                createdAt = o.l("createdAt") ?: return null,
                updatedAt = o.l("updatedAt") ?: return null,
                by = o.s("by") ?: return null,
                updatedBy = o.s("updatedBy"),
                raw = o,
            )
        }.getOrNull()
    }
}
