package com.zenmerex.app.core.plans

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * v1 settings for the plans watcher, stored at [KEY]. `watchers` is a list: turning on another
 * chat's plans *adds* a watcher. Keys other than `v` and `watchers` are kept in `extra` and written
 * back by [toJson].
 */
data class PlanSettings(
    val watchers: List<PlanWatcher> = emptyList(),
    val extra: Map<String, JsonElement> = emptyMap(),
) {
    /** This chat's watcher, if any. */
    fun watcher(chat: String): PlanWatcher? = watchers.firstOrNull { it.chat == chat }

    /**
     * Set [chat]'s watcher: turn it on (ensure a watcher for [chat]@[machine] at [at] in zone [tz];
     * `since` is kept if this chat is already watched, else [now]) or off (remove it). Other chats'
     * watchers are untouched. `at` falls back to the existing watcher's time, then [DEFAULT_AT].
     */
    fun watch(chat: String, machine: String?, on: Boolean, at: String?, tz: String, now: Long): PlanSettings {
        val others = watchers.filter { it.chat != chat }
        // Turning on with a null machine removes the chat's watcher, the same as turning it off.
        if (on && machine != null) {
            val prev = watcher(chat)
            val w = PlanWatcher(chat = chat, machine = machine, at = at ?: prev?.at ?: DEFAULT_AT, tz = tz, since = prev?.since ?: now)
            // The rewritten watcher moves to the end of the list, and each chat keeps at most one
            // watcher.
            return copy(watchers = others + w)
        }
        return copy(watchers = others)
    }

    fun toJson(): JsonObject = buildJsonObject {
        // Extras go in first so the "v" and "watchers" written below replace any same-named
        // entries; a later put wins.
        extra.forEach { (k, v) -> put(k, v) }     // keep keys we don't model
        put("v", JsonPrimitive(1))
        put("watchers", JsonArray(watchers.map { w ->
            buildJsonObject {
                put("chat", JsonPrimitive(w.chat))
                put("machine", JsonPrimitive(w.machine))
                put("at", JsonPrimitive(w.at))
                // A null tz is left out, and from reads a missing tz back as null.
                w.tz?.let { put("tz", JsonPrimitive(it)) }
                put("since", JsonPrimitive(w.since))
            }
        }))
    }

    companion object {
        const val KEY = "@zenmerex/plan-settings/v1"
        const val DEFAULT_AT = "09:00"
        /**
         * This checks only the shape, so "99:99" passes, while "9:00" fails and reads as
         * DEFAULT_AT.
         */
        private val TIME = Regex("^\\d{2}:\\d{2}$")

        fun from(el: JsonElement?): PlanSettings {
            val o = el as? JsonObject ?: return PlanSettings()
            // Lenient read: a malformed watcher is skipped instead of failing the whole settings read.
            val watchers = (o["watchers"] as? JsonArray).orEmpty().mapNotNull { e ->
                val w = e as? JsonObject ?: return@mapNotNull null
                // A watcher missing chat or machine is dropped. A missing since reads as 0.
                PlanWatcher(
                    chat = w["chat"].s() ?: return@mapNotNull null,
                    machine = w["machine"].s() ?: return@mapNotNull null,
                    at = w["at"].s()?.takeIf { it.matches(TIME) } ?: DEFAULT_AT,
                    tz = w["tz"].s(),
                    since = (w["since"] as? JsonPrimitive)?.longOrNull ?: 0L,
                )
            }
            // "v" is dropped without being checked.
            return PlanSettings(watchers, o.filterKeys { it != "v" && it != "watchers" })
        }

        // Lenient: a non-primitive (object/array) under a key we expect as a string reads as null
        // instead of throwing.
        private fun JsonElement?.s(): String? = (this as? JsonPrimitive)?.contentOrNull
    }
}
