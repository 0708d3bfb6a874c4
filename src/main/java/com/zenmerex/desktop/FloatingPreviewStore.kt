/*
 * Implements PrefStore over one JSON object file held in memory. The file is read once at
 * construction. Getters read typed values from the in-memory map and fall back to the default on a
 * missing or mismatched value. Each editor queues its changes and, on commit, merges them into the
 * shared map and rewrites the whole file.
 */
package com.zenmerex.desktop

import com.zenmerex.app.PrefStore
import com.zenmerex.app.core.crypto.HJson
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal class FloatingPreviewStore(private val file: File) : PrefStore {
    /**
     * Any read or parse failure, including a missing file or a top-level value that is not an
     * object, starts with an empty map.
     */
    private val values = runCatching {
        HJson.parseToJsonElement(file.readText()).jsonObject.toMutableMap()
    }.getOrElse { linkedMapOf() }

    private fun primitive(key: String) = values[key] as? JsonPrimitive

    /**
     * A JSON null counts as missing here, since contentOrNull is null for it.
     */
    override fun getString(key: String, def: String?) = primitive(key)?.contentOrNull ?: def
    override fun getBoolean(key: String, def: Boolean) = primitive(key)?.booleanOrNull ?: def
    override fun getFloat(key: String, def: Float) = primitive(key)?.floatOrNull ?: def
    override fun getInt(key: String, def: Int) = primitive(key)?.intOrNull ?: def

    override fun getStringSet(key: String, def: Set<String>?): Set<String>? {
        // A non-array value gives def. Elements are collected into a set, so duplicate strings
        // collapse.
        val array = values[key] as? JsonArray ?: return def
        return array.map { it.jsonPrimitive.content }.toSet()
    }

    override fun edit(): PrefStore.Editor = object : PrefStore.Editor {
        // A null value marks the key for removal on commit.
        private val changes = LinkedHashMap<String, JsonElement?>()

        override fun putString(key: String, value: String?) = apply {
            // A null string queues a removal, the same as remove.
            changes[key] = value?.let(::JsonPrimitive)
        }

        override fun putBoolean(key: String, value: Boolean) = apply {
            changes[key] = JsonPrimitive(value)
        }

        override fun putFloat(key: String, value: Float) = apply { changes[key] = JsonPrimitive(value) }
        override fun putInt(key: String, value: Int) = apply { changes[key] = JsonPrimitive(value) }
        override fun putStringSet(key: String, value: Set<String>?) = apply {
            changes[key] = value?.let { set -> JsonArray(set.map(::JsonPrimitive)) }
        }
        override fun remove(key: String) = apply { changes[key] = null }
        // apply writes synchronously through commit and discards its result.
        override fun apply() { commit() }
        // Locking on the map serializes commits from different editors. Changes are merged before
        // writing, so getters see them even if the write fails.
        override fun commit(): Boolean = synchronized(values) {
            changes.forEach { (key, value) ->
                if (value == null) values.remove(key) else values[key] = value
            }
            // Write to a temporary file, then move it over the target atomically.
            runCatching {
                file.parentFile.mkdirs()
                // The temporary file sits beside the target, so the move stays on one filesystem.
                val temporary = File(file.path + ".tmp")
                // Writes the whole map each time as compact JSON, in the map's order.
                temporary.writeText(JsonObject(values.toMap()).toString())
                // Any exception, such as a filesystem that cannot move atomically, makes commit
                // return false while the in-memory changes remain.
                Files.move(
                    temporary.toPath(),
                    file.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            }.isSuccess
        }
    }
}
