/*
 * Keeps preferences as a JSON object in memory, loaded once from the sealed file when the store is
 * built, and writes the whole map back through flush. Readers and editors share the values map and
 * always lock on it. An editor buffers its changes and merges them in when apply or commit is
 * called. apply schedules a flush 400 ms later on one daemon thread, but only when the scheduled
 * flag shows no flush pending. commit flushes on the caller's thread. A flush snapshots the map
 * under the values lock and serializes disk writes through the writing lock.
 */
package com.zenmerex.desktop

import com.zenmerex.app.PrefStore
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.crypto.HJson
import java.io.File
import java.util.LinkedHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * PrefStore поверх JSON-файла в [SealedFile].
 * Кэш в памяти, запись дебаунсится (apply) — эмуляция SharedPreferences apply/commit.
 */
class FilePrefStore(file: File) : PrefStore {
    private val sealed = SealedFile(file)
    /**
     * Any failure while reading or parsing yields an empty map, as do a null read and content that
     * is not a JSON object. A missing or corrupt file therefore starts with empty prefs.
     */
    private val values: MutableMap<String, JsonElement> = runCatching {
        sealed.read()?.let { HJson.parseToJsonElement(String(it)) as? JsonObject }?.toMutableMap()
    }.getOrNull() ?: mutableMapOf()

    /**
     * The thread is a daemon, so it does not keep the JVM alive; a delayed write still pending at
     * exit is lost unless flush or commit runs first.
     */
    private val writer = Executors.newSingleThreadScheduledExecutor { Thread(it, "prefs-writer").apply { isDaemon = true } }
    /**
     * apply sets this under the values lock, and flush clears it when it takes its snapshot, so
     * changes merged after the snapshot schedule a new write.
     */
    @Volatile private var scheduled = false
    // Не даёт двум записям на диск идти параллельно.
    private val writing = Any()

    private fun prim(key: String): JsonPrimitive? = synchronized(values) { values[key] as? JsonPrimitive }

    /**
     * Only string primitives count here; a stored number or boolean returns def rather than its
     * text.
     */
    override fun getString(key: String, def: String?) = prim(key)?.takeIf { it.isString }?.content ?: def
    override fun getBoolean(key: String, def: Boolean) = prim(key)?.booleanOrNull ?: def
    override fun getFloat(key: String, def: Float) = prim(key)?.floatOrNull ?: def
    /**
     * intOrNull gives null for content such as 1.5, so def is returned.
     */
    override fun getInt(key: String, def: Int) = prim(key)?.intOrNull ?: def
    override fun getStringSet(key: String, def: Set<String>?) =
        synchronized(values) {
            (values[key] as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull }?.toSet()
        } ?: def

    /** Пишет кэш на диск, возвращает успех. */
    fun flush(): Boolean = synchronized(writing) {
        val snapshot: JsonObject
        // Copying under the lock lets encoding and the disk write run without blocking readers.
        synchronized(values) { scheduled = false; snapshot = JsonObject(LinkedHashMap(values)) }
        // A failed write is logged and returns false; the memory map is untouched, so the next
        // flush writes it in full.
        runCatching { sealed.write(HJson.encodeToString(JsonElement.serializer(), snapshot).toByteArray()) }
            .onFailure { AppLog.w("Prefs", "write failed", it) }
            .isSuccess
    }

    override fun edit(): PrefStore.Editor = object : PrefStore.Editor {
        // A null value marks a removal, and a later put for the same key replaces an earlier one.
        private val changes = LinkedHashMap<String, JsonElement?>()
        override fun putString(key: String, value: String?) = apply { changes[key] = value?.let { JsonPrimitive(it) } }
        override fun putBoolean(key: String, value: Boolean) = apply { changes[key] = JsonPrimitive(value) }
        override fun putFloat(key: String, value: Float) = apply { changes[key] = JsonPrimitive(value) }
        override fun putInt(key: String, value: Int) = apply { changes[key] = JsonPrimitive(value) }
        override fun putStringSet(key: String, value: Set<String>?) =
            apply { changes[key] = value?.map { JsonPrimitive(it) }?.let(::JsonArray) }
        override fun remove(key: String) = apply { changes[key] = null }

        // All changes go in under one lock, so readers never see half an edit; changes is not
        // cleared, so a reused editor applies them again.
        private fun merge() = synchronized(values) {
            for ((k, v) in changes) if (v == null) values.remove(k) else values[k] = v
        }
        override fun apply() {   // дебаунс 400 мс
            merge()
            // This is a check-and-set under the lock, so a pending flush picks these changes up in
            // its snapshot. For example, apply at 0, 100 and 200 ms gives a single write at 400
            // ms.
            val mustSchedule = synchronized(values) { if (scheduled) false else { scheduled = true; true } }
            if (mustSchedule) writer.schedule(Runnable { flush() }, 400, TimeUnit.MILLISECONDS)
        }
        // This also clears scheduled, but a delayed flush already queued still runs later.
        override fun commit(): Boolean { merge(); return flush() }
    }
}
