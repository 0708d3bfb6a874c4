/*
 * Models one task-journal event read from JSON. from turns a JsonObject into typed fields and
 * keeps the source in raw. status builds a status-change object and passes it through from, so
 * built and parsed events take one path.
 */
package com.zenmerex.app.core.tasks

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Событие журнала задачи.
 * `raw` — исходный объект события.
 */
data class TaskEvent(
    val at: Long,
    val kind: String,
    val by: String,
    val text: String? = null,
    val ref: String? = null,
    val from: TaskStatus? = null,
    val to: TaskStatus? = null,
    val resolution: TaskResolution? = null,
    val evidence: List<String> = emptyList(),
    val sessionId: String? = null,
    val fields: List<String> = emptyList(),
    val raw: JsonObject,
) {
    companion object {
        fun from(e: JsonElement?): TaskEvent? {
            val o = e as? JsonObject ?: return null
            // If o.l or o.s give null for at, kind or by, the whole event is rejected as null.
            val at = o.l("at") ?: return null
            val kind = o.s("kind") ?: return null
            val by = o.s("by") ?: return null
            return TaskEvent(
                at = at,
                kind = kind,
                by = by,
                text = o.s("text"),
                ref = o.s("ref"),
                from = TaskStatus.of(o.s("from")),
                to = TaskStatus.of(o.s("to")),
                resolution = TaskResolution.of(o.s("resolution")),
                evidence = o.strings("evidence"),
                sessionId = o.s("sessionId"),
                fields = o.strings("fields"),
                raw = o,
            )
        }

        /** Событие `status` о переходе задачи из `from` в `to`. */
        fun status(at: Long, by: String, from: TaskStatus, to: TaskStatus, text: String?): TaskEvent {
            // The JSON is built first, so the returned event's raw holds exactly these keys.
            val raw = JsonObject(buildMap {
                put("at", JsonPrimitive(at))
                put("kind", JsonPrimitive("status"))
                put("by", JsonPrimitive(by))
                put("from", JsonPrimitive(from.id))
                put("to", JsonPrimitive(to.id))
                // The text key is left out when it is blank after trimming.
                text?.trim()?.takeIf { it.isNotEmpty() }?.let { put("text", JsonPrimitive(it)) }
            })
            // The !! relies on from accepting this object, since at, kind and by are always put
            // above.
            return from(raw)!!
        }
    }
}
