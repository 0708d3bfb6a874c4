/*
 * Keeps an ordered, deduplicated list of pinned IDs inside a JSON settings object, at top level or
 * within a named section object. keys reads the list, withPinned and withOrder derive a new list
 * from it, and write builds and returns a new settings object holding that list.
 */
package com.zenmerex.app.core.settings

import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.str
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Pinned IDs stored as a JSON array in the settings object, optionally nested under a section. */
class AccountPins(private val key: String, private val section: String? = null) {
    fun keys(settings: JsonObject?): List<String> {
        // A section value that is not a JSON object reads as no pins.
        val root = if (section == null) settings else settings?.get(section) as? JsonObject
        return root?.get(key).arr
            ?.mapNotNull { it.str?.takeIf(String::isNotBlank) }
            ?.distinct()
            ?: emptyList()
    }

    fun contains(settings: JsonObject?, id: String): Boolean = id in keys(settings)

    fun withPinned(settings: JsonObject, id: String, pinned: Boolean): JsonObject {
        val current = keys(settings)
        // Pinning a present ID keeps its place and a new one goes last.
        return write(settings, if (pinned) (current + id).distinct() else current - id)
    }

    fun withOrder(settings: JsonObject, visibleOrder: List<String>): JsonObject {
        val current = keys(settings)
        // With current [a,b,c,d] and order [c,x,a], newVisible is [c,a] and the result is
        // [c,b,a,d].
        val newVisible = visibleOrder.distinct().filter { it in current }
        val moving = newVisible.toSet()
        var next = newVisible.iterator()
        // Reordered IDs take the slots of the moved ones; the rest keep their positions.
        return write(settings, current.map { if (it in moving) next.next() else it })
    }

    private fun write(settings: JsonObject, ids: List<String>): JsonObject {
        // A missing or non-object section starts from an empty object.
        val target = if (section == null) settings else settings[section] as? JsonObject ?: JsonObject(emptyMap())
        val nextSection = JsonObject(target.toMutableMap().apply {
            // An empty list drops the key instead of storing an empty array.
            if (ids.isEmpty()) remove(key) else this[key] = JsonArray(ids.map(::JsonPrimitive))
            if (section != null) this["v"] = JsonPrimitive(1)
        })
        return if (section == null) nextSection else JsonObject(settings + (section to nextSection))
    }
}
