package com.zenmerex.app.core.people

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.crypto.HJson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.util.WeakHashMap

/**
 * Связь между файлом чата и сохранённой копией: блоб → handle.
 * Читается через [load] и записывается через [store] в виде JSON-объекта.
 */
class SavedFiles(
    private val load: () -> String,
    private val store: (String) -> Unit,
) {
    private val _map = MutableStateFlow(parse(load()))
    val map: StateFlow<Map<String, String>> = _map

    fun handleOf(blob: String): String? = _map.value[blob]

    fun put(blob: String, handle: String) {
        // Removing blob first moves a re-saved entry to the end, so takeLast keeps the MAX most
        // recently put links; the 501st distinct blob drops the oldest.
        _map.update {
            // Свежая связь — в конец; храним не больше MAX последних.
            (it - blob + (blob to handle))
                .entries.toList()
                .takeLast(MAX)
                .associate { e -> e.key to e.value }
        }
        store(encode(_map.value))
    }

    fun remove(blob: String) {
        if (blob !in _map.value) return
        _map.update { it - blob }
        store(encode(_map.value))
    }

    @Volatile private var pruned = false

    /** Один раз за время жизни экземпляра: выкинуть связи на файлы, которых больше нет. */
    fun pruneOnce(exists: (String) -> Boolean) {
        if (pruned) return
        // Set before pruning, so a throwing exists still counts as the one run.
        pruned = true
        prune(exists)
    }

    fun prune(exists: (String) -> Boolean) {
        // exists receives handles, not blobs.
        val gone = _map.value.filterValues { !exists(it) }.keys
        if (gone.isEmpty()) return
        _map.update { it - gone }
        store(encode(_map.value))
    }

    companion object {
        const val MAX = 500

        /**
         * Один экземпляр на префы; слабые ключи не удерживают префы в памяти.
         */
        private val shared = WeakHashMap<Any, SavedFiles>()

        /**
         * Callers passing the same prefs share one instance and one map.
         */
        fun of(prefs: AppPrefs): SavedFiles =
            synchronized(shared) {
                shared.getOrPut(prefs) {
                    SavedFiles({ prefs.savedChatFiles }, { prefs.savedChatFiles = it })
                }
            }
        /**
         * Anything that is not a JSON object yields an empty map; non-string values are dropped,
         * so {"a":"h1","b":2} gives {a=h1}.
         */
        fun parse(text: String): Map<String, String> = runCatching {
            val o = HJson.parseToJsonElement(text) as JsonObject
            o.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.takeIf { it.isString }?.content?.let { k to it } }.toMap()
        }.getOrDefault(emptyMap())

        fun encode(map: Map<String, String>): String =
            JsonObject(map.mapValues { (_, v) -> JsonPrimitive(v) }).toString()
    }
}
