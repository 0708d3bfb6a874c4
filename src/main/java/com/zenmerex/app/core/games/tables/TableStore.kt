package com.zenmerex.app.core.games.tables

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.kv.AccountKv
import com.zenmerex.app.core.kv.KvRow
import com.zenmerex.app.core.kv.SealedKvItems
import com.zenmerex.app.platform.nowMs
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** The tables of the account, stored as sealed items in the account's key-value store. */
class TableStore(
    kv: AccountKv,
    seal: (JsonObject) -> String,
    open: (String) -> JsonElement,
    cacheFile: File? = null,
    pendingFile: File? = null,
    now: () -> Long = ::nowMs,
    background: CoroutineScope? = null,
) {
    private val store = SealedKvItems(
        kv, TableItemKind, seal, open, cacheFile, pendingFile, now, "Tables", background)

    val items: StateFlow<Map<String, SealedKvItems.Stored<TableItem>>> = store.items
    val loaded: StateFlow<Boolean> = store.loaded

    suspend fun load() {
        store.load()
    }

    /** Applies changed rows to the stored tables. */
    fun applyChanges(changes: List<KvRow>): Boolean = store.applyChanges(changes)

    /** The locally known table with [id], or null. */
    fun table(id: String): TableItem? = items.value[id]?.item

    /** Saves a new table. */
    suspend fun create(table: TableItem) {
        store.save(table)
    }

    /** Runs [change] on the stored table and saves the result when it is done;
     *  a refusal is logged and returned. */
    suspend fun change(id: String, change: (TableItem) -> TableItem.Change): TableItem.Change {
        // Stays Refused("missing") when no table has this id, because the update below then
        // returns before calling change.
        var out: TableItem.Change = TableItem.Change.Refused("missing")
        // Only a Done result hands its table back to be saved; a refusal or a missing id yields an
        // empty list.
        store.updateAll { current ->
            val table = current.firstOrNull { it.id == id } ?: return@updateAll emptyList()
            out = change(table)
            (out as? TableItem.Change.Done)?.let { listOf(it.table) } ?: emptyList()
        }
        (out as? TableItem.Change.Refused)?.let {
            // Also logs the "missing" refusal for an unknown id.
            AppLog.i("Tables", "the change of $id was refused: ${it.code}")
        }
        return out
    }

    suspend fun delete(id: String) {
        store.delete(id)
    }

    /** Flushes pending writes and returns whether the table is no longer waiting to be sent. */
    suspend fun send(id: String): Boolean {
        store.flush()
        // Checked after the flush, so true means this id is no longer waiting to be sent.
        return !store.waitingAmong(listOf(id))
    }
}
