package com.zenmerex.app.core.plans

import com.zenmerex.app.core.crypto.HJson
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * The phone-side model of one plan item (task / reminder / brief) as stored
 * in JSON. Every field the app doesn't know is preserved in [extra] and
 * written back as it was. The schema is versioned (1) and gated on read:
 * an item with any other `v` is rejected.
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
    val pinned: Boolean = false,
    /** Unknown fields, written back unchanged by [toJson]. */
    val extra: Map<String, JsonElement> = emptyMap(),
) {
    /** The item as a JSON object (known fields + preserved extras). */
    fun toJson(): JsonObject {
        // Known keys are put after the extras, so they always win, and a round trip keeps unknown
        // fields ahead of them in insertion order.
        val m = LinkedHashMap<String, JsonElement>(extra)
        m["v"] = JsonPrimitive(1)
        m["id"] = JsonPrimitive(id)
        m["type"] = JsonPrimitive(type.id)
        m["title"] = JsonPrimitive(title)
        // Blank text is dropped, so "  " reads back as null.
        m.jsonSet("text", text?.takeIf { it.isNotBlank() })
        // `done` is written only for tasks, so a done reminder or brief reads back as not done.
        m.jsonSet("done", if (type == PlanType.Task && done) true else null)
        m.jsonSet("doneAt", doneAt)
        m.jsonSet("at", at)
        m.jsonSet("end", end)
        m.jsonSet("tz", tz)
        m.jsonSet("repeat", repeat?.let {
            JsonObject(buildMap<String, JsonElement> {
                put("every", JsonPrimitive(it.every))
                if (it.days.isNotEmpty()) put("days", JsonArray(it.days.map { d -> JsonPrimitive(d) }))
                it.day?.let { d -> put("day", JsonPrimitive(d)) }
            })
        })
        m.jsonSet("remind", remind?.let {
            JsonObject(buildMap<String, JsonElement> {
                put("chat", JsonPrimitive(it.chat))
                put("machine", JsonPrimitive(it.machine))
                it.before?.let { b -> put("before", JsonPrimitive(b)) }
                it.after?.let { a -> put("after", JsonPrimitive(a)) }
            })
        })
        // An empty list is omitted, and reading a missing list gives back an empty one.
        m.jsonSet("doneDates", if (doneDates.isNotEmpty()) JsonArray(doneDates.map { d -> JsonPrimitive(d) }) else null)
        m.jsonSet("createdAt", createdAt)
        m.jsonSet("updatedAt", updatedAt)
        m.jsonSet("by", by)
        m.jsonSet("updatedBy", updatedBy)
        // False flags are omitted because a missing flag reads back as false.
        m.jsonSet("archived", if (archived) true else null)
        m.jsonSet("pinned", if (pinned) true else null)
        return JsonObject(m)
    }

    companion object {
        /**
         * Must list every key read or written below; a key left out here would also be copied into
         * `extra`.
         */
        private val KNOWN = setOf(
            "v", "id", "type", "title", "text", "done", "doneAt", "at", "end", "tz",
            "repeat", "remind", "doneDates", "createdAt", "updatedAt", "by", "updatedBy",
            "archived", "pinned",
        )

        /**
         * Parse one item object, or null if it's not a v1 item this app hosts
         * (missing/unknown `v`/`type`, missing required fields, malformed).
         * A malformed `repeat` or `remind` is dropped rather than rejecting the item.
         */
        fun from(e: JsonElement?): PlanItem? = runCatching {
            val o = e as? JsonObject ?: return null
            if ((o["v"] as? JsonPrimitive)?.intOrNull != 1) return null
            val type = PlanType.of(o.str("type")) ?: return null
            // An `every` outside day/week/month drops the whole repeat. Out-of-range entries are
            // filtered instead: days [0, 3, 9] become [3], and day 40 becomes null.
            val repeat = (o["repeat"] as? JsonObject)?.let { p ->
                val every = (p["every"] as? JsonPrimitive)?.contentOrNull
                    ?.takeIf { it in setOf("day", "week", "month") }
                    ?: return@let null
                PlanRepeat(
                    every = every,
                    days = (p["days"] as? JsonArray ?: emptyList<JsonElement>())
                        .mapNotNull { (it as? JsonPrimitive)?.intOrNull }
                        .filter { d -> d in 1..7 },
                    day = (p["day"] as? JsonPrimitive)?.intOrNull?.takeIf { d -> d in 1..31 },
                )
            }
            // `chat` and `machine` are both required, or the reminder is dropped while the item is
            // kept.
            val remind = (o["remind"] as? JsonObject)?.let { r ->
                PlanRemind(
                    chat = (r["chat"] as? JsonPrimitive)?.contentOrNull ?: return@let null,
                    machine = (r["machine"] as? JsonPrimitive)?.contentOrNull ?: return@let null,
                    before = (r["before"] as? JsonPrimitive)?.intOrNull,
                    after = (r["after"] as? JsonPrimitive)?.booleanOrNull,
                )
            }
            // `id`, `title`, `createdAt` and `updatedAt` are required. `return null` leaves `from`
            // itself because `runCatching` is inline, and any thrown exception also ends as null.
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
                doneDates = (o["doneDates"] as? JsonArray ?: emptyList<JsonElement>()).mapNotNull {
                    (it as? JsonPrimitive)?.contentOrNull
                },
                createdAt = o.long("createdAt") ?: return null,
                updatedAt = o.long("updatedAt") ?: return null,
                by = o.str("by"),
                updatedBy = o.str("updatedBy"),
                archived = o.bool("archived") == true,
                pinned = o.bool("pinned") == true,
                extra = o.filterKeys { it !in KNOWN },
            )
        }.getOrNull()

        /** Parse a raw JSON string, or null if it isn't a v1 item. */
        fun parse(text: String): PlanItem? = runCatching { PlanItem.from(HJson.parseToJsonElement(text)) }.getOrNull()

        /**
         * A fresh user-created item: real uuid id, the phone's own provenance
         * (`by` = "app"), no extras.
         */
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

        /**
         * A JSON null reads as absent, while a number or boolean under a string key reads as its
         * text.
         */
        private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
        private fun JsonObject.long(k: String) = (this[k] as? JsonPrimitive)?.longOrNull
        private fun JsonObject.bool(k: String) = (this[k] as? JsonPrimitive)?.booleanOrNull

        /** Puts [v] under [k] as a JSON value, or removes [k] when [v] is null. */
        private fun LinkedHashMap<String, JsonElement>.jsonSet(k: String, v: Any?) {
            when (v) {
                // Null removes the key so an unset field leaves no entry. A value of any type not
                // listed here is neither put nor removed.
                null -> remove(k)
                is String -> put(k, JsonPrimitive(v))
                is Number -> put(k, JsonPrimitive(v))
                is Boolean -> put(k, JsonPrimitive(v))
                is JsonElement -> put(k, v)
            }
        }
    }
}
