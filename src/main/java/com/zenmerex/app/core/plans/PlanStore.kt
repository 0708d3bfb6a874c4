/*
 * Keeps plan items in the account's sealed key-value store by configuring one SealedKvItems and
 * forwarding to it. The private Kind tells that store how an item maps to its key, its JSON and
 * its timestamps, and how two versions merge. saveSoon and updateSoon launch their writes in the
 * caller's scope instead of suspending.
 */
package com.zenmerex.app.core.plans

import com.zenmerex.app.core.kv.AccountKv
import com.zenmerex.app.core.kv.KvItemKind
import com.zenmerex.app.core.kv.KvRow
import com.zenmerex.app.core.kv.SealedKvItems
import com.zenmerex.app.platform.nowMs
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Plans and notes ([PlanItem]) kept sealed in the account's key-value store, one item per key,
 * with this device's cache and the writes still on their way.
 */
class PlanStore(
    kv: AccountKv,
    seal: (JsonObject) -> String,
    open: (String) -> JsonElement?,
    cacheFile: File? = null,
    pendingFile: File? = null,
    now: () -> Long = ::nowMs,
    background: CoroutineScope? = null,
) {
    /**
     * One store owns the cache, the pending writes and the flows; the properties below only expose
     * it.
     */
    private val store = SealedKvItems(kv, Kind, seal, open, cacheFile, pendingFile, now, "Plans", background)

    val items: StateFlow<Map<String, SealedKvItems.Stored<PlanItem>>> = store.items
    val loaded: StateFlow<Boolean> = store.loaded
    val waiting: StateFlow<Int> = store.waiting

    suspend fun load() = store.load()

    fun applyChanges(changes: List<KvRow>): Boolean = store.applyChanges(changes)

    suspend fun save(item: PlanItem) = store.save(item)

    /** Saves [item] in [scope] without waiting for it. */
    fun saveSoon(item: PlanItem, scope: CoroutineScope) {
        scope.launch { store.save(item) }
    }

    /** Rewrites the item [id] with [change] in [scope], which gets null when it is not stored yet; a null answer writes nothing. */
    fun updateSoon(id: String, scope: CoroutineScope, change: (PlanItem?) -> PlanItem?) {
        // The lambda gets the stored items and returns the list to write: the item with this id
        // after change, or an empty list.
        scope.launch { store.updateAll { all -> listOfNotNull(change(all.firstOrNull { it.id == id })) } }
    }

    companion object {
        const val PREFIX = "@zenmerex/plan/v1/"

        fun key(id: String): String = PREFIX + id

        /** Three-way merge: each field [mine] changed since [base] wins, the rest comes from [theirs]. */
        fun merge(base: PlanItem?, mine: PlanItem, theirs: PlanItem): PlanItem {
            // Without a common base, the newer updatedAt wins whole; on a tie theirs wins, so both
            // at 100 gives theirs.
            if (base == null) return if (mine.updatedAt > theirs.updatedAt) mine else theirs
            val b = base.toJson()
            val m = mine.toJson()
            val t = theirs.toJson()
            // Over the union of keys, mine's value wins where it differs from base, else theirs';
            // a key mine dropped stays dropped. Base {title:a, done:false}, mine {title:b,
            // done:false} and theirs {title:a, done:true} give {title:b, done:true}.
            val merged = (b.keys + m.keys + t.keys).mapNotNull { k -> (if (m[k] != b[k]) m[k] else t[k])?.let { k to it } }.toMap()
            // The result carries the later of the two timestamps; if the merged JSON does not
            // parse as a PlanItem, theirs is kept.
            return PlanItem.from(JsonObject(merged))?.copy(updatedAt = maxOf(mine.updatedAt, theirs.updatedAt)) ?: theirs
        }
    }

    private object Kind : KvItemKind<PlanItem> {
        override val prefix = PREFIX
        override fun id(item: PlanItem) = item.id
        override fun read(json: JsonElement?) = PlanItem.from(json)
        override fun write(item: PlanItem) = item.toJson()
        override fun updatedAt(item: PlanItem) = item.updatedAt
        /**
         * Stamping sets the time and marks the writer as "app".
         */
        override fun stamped(item: PlanItem, at: Long) = item.copy(updatedAt = at, updatedBy = "app")
        override fun merge(base: PlanItem?, mine: PlanItem, theirs: PlanItem) = PlanStore.merge(base, mine, theirs)
    }
}
