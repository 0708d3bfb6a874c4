package com.zenmerex.app.core.games

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.kv.AccountKv
import com.zenmerex.app.core.kv.KvRow
import com.zenmerex.app.core.kv.SealedKvItems
import com.zenmerex.app.platform.nowMs
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Game state kept as sealed items in the account's key-value store.
 */
class GameStore(
    kv: AccountKv,
    seal: (JsonObject) -> String,
    open: (String) -> JsonElement?,
    cacheFile: File? = null,
    pendingFile: File? = null,
    private val now: () -> Long = ::nowMs,
    /** The scope background work runs in. */
    background: CoroutineScope? = null,
) {
    private val store = SealedKvItems(
        kv, GameItemKind, seal, open,
        cacheFile, pendingFile,
        now, "Games", background,
    )

    /** Background work runs in the given scope; without one, in a scope of its own. */
    private val later = background ?: CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Run work in the background scope; a failure is logged, not thrown.
     */
    fun inBackground(work: suspend () -> Unit) {
        // Catching here keeps a failure from reaching the scope, so a caller-given scope without a
        // supervisor is not cancelled by one failed job.
        later.launch { runCatching { work() }.onFailure { AppLog.w("Games", "a game's work in the background failed", it) } }
    }

    val items: StateFlow<Map<String, SealedKvItems.Stored<GameItem>>> = store.items
    val loaded: StateFlow<Boolean> = store.loaded
    val waiting: StateFlow<Int> = store.waiting

    suspend fun load() {
        store.load()
    }
    fun applyChanges(changes: List<KvRow>): Boolean = store.applyChanges(changes)
    fun game(id: String): GameItem? = items.value[id]?.item

    suspend fun create(game: GameItem) {
        store.save(game)
    }

    /**
     * Apply [change] to the stored game with [id]. Only a [GameChange.Done]
     * is written; with no such game the result is refused as "missing".
     */
    suspend fun change(id: String, change: (GameItem) -> GameChange): GameChange {
        // Starts as Refused("missing") so that when no game has this id, the early return leaves
        // this value for the caller and nothing is written.
        var out: GameChange = GameChange.Refused("missing")
        store.updateAll { all ->
            val current = all.find { it.id == id } ?: return@updateAll emptyList()
            out = change(current)
            val done = out as? GameChange.Done
            // Returning an empty list writes nothing, so Refused or any other result leaves the
            // stored game unchanged.
            if (done != null) listOf(done.game) else emptyList()
        }
        (out as? GameChange.Refused)?.let { AppLog.i("Games", "the change of $id was refused: ${it.code}") }
        return out
    }

    suspend fun delete(id: String) {
        store.delete(id)
    }

    /** Flush pending writes; true when the game with [id] is no longer waiting. */
    suspend fun send(id: String): Boolean {
        store.flush()
        // Flushing first means only writes still pending after the flush count; a game still
        // waiting makes this false.
        return !store.waitingAmong(listOf(id))
    }
}
