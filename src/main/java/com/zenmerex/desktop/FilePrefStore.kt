package com.zenmerex.desktop

import com.zenmerex.app.PrefStore
import com.zenmerex.app.commitPreferenceChanges
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.mergePreferenceChanges
import java.io.File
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
 * File-backed PrefStore for desktop — ONE encrypted JSON OBJECT holding
 * every preference key.  Loads the whole map when constructed, writes via
 * SealedFile and debounces apply() on a single background writer thread.
 */
class FilePrefStore(file: File) : PrefStore {
    private val sealed = SealedFile(file)
    /**
     * A failed read or parse, or a root that is not a JSON object, yields an empty map, so the
     * store starts with no preferences instead of throwing.
     */
    private val values: MutableMap<String, JsonElement> = runCatching {
        sealed.read()?.let {
            (HJson.parseToJsonElement(it.decodeToString()) as? JsonObject)?.toMutableMap()
        }
    }.getOrNull() ?: mutableMapOf()

    /**
     * The writer is a daemon thread, so an apply() still waiting on its 400 ms delay does not keep
     * the JVM alive and may never be written.
     */
    private val writer = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "prefs-writer").apply { isDaemon = true }
    }
    @Volatile private var scheduled = false

    /** Serializes snapshot + write so an older snapshot never lands after a newer one. */
    private val writing = Any()

    private fun prim(key: String) = synchronized(values) { values[key] as? JsonPrimitive }
    /**
     * Only string primitives count; a stored number or boolean under this key returns def.
     */
    override fun getString(key: String, def: String?) = prim(key)?.takeIf { it.isString }?.content ?: def
    override fun getBoolean(key: String, def: Boolean) = prim(key)?.booleanOrNull ?: def
    override fun getFloat(key: String, def: Float) = prim(key)?.floatOrNull ?: def
    override fun getInt(key: String, def: Int) = prim(key)?.intOrNull ?: def
    override fun getStringSet(key: String, def: Set<String>?): Set<String>? =
        synchronized(values) { (values[key] as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull }?.toSet() } ?: def

    /**
     * Snapshots the current map and writes it, one writer at a time.
     */
    fun flush(): Boolean = synchronized(writing) {
        // Clearing scheduled under the same lock as the snapshot means any apply() after this
        // snapshot schedules its own write, so no change is left unwritten.
        val snapshot = synchronized(values) { scheduled = false; JsonObject(values.toMap()) }
        persist(snapshot)
    }

    /**
     * Writes one already-snapshotted whole-map value to this store's own
     * file; failures are logged and reported as false.
     */
    internal fun persist(snapshot: JsonObject): Boolean = runCatching {
        sealed.write(HJson.encodeToString(JsonElement.serializer(), snapshot).encodeToByteArray())
    }.onFailure { AppLog.w("Prefs", "write failed", it) }.isSuccess

    override fun edit(): PrefStore.Editor = object : PrefStore.Editor {
        /**
         * Buffered until commit()/apply() - callers' putX() calls never
         * mutate the shared [values] map directly.
         */
        private val changes = mutableMapOf<String, JsonElement?>()

        override fun putString(key: String, value: String?) = apply { changes[key] = value?.let { JsonPrimitive(it) } }
        override fun putBoolean(key: String, value: Boolean) = apply { changes[key] = JsonPrimitive(value) }
        override fun putFloat(key: String, value: Float) = apply { changes[key] = JsonPrimitive(value) }
        override fun putInt(key: String, value: Int) = apply { changes[key] = JsonPrimitive(value) }
        override fun putStringSet(key: String, value: Set<String>?) = apply { changes[key] = value?.map { JsonPrimitive(it) }?.let(::JsonArray) }
        override fun remove(key: String) = apply { changes[key] = null }

        override fun apply() {
            synchronized(values) {
                mergePreferenceChanges(values, changes)
                // A write is already pending and will snapshot this merge too, so apply() calls
                // inside one 400 ms window produce a single write.
                if (scheduled) return
                scheduled = true
            }
            writer.schedule({ flush() }, 400, TimeUnit.MILLISECONDS)
        }

        // Holding writing keeps a commit from interleaving with a flush, so the two snapshots are
        // written in order.
        override fun commit(): Boolean =
            synchronized(writing) { commitPreferenceChanges(values, changes, ::persist) }
    }
}
