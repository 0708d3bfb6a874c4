package com.zenmerex.app.core.achievements

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.kv.AccountKv
import com.zenmerex.app.core.kv.KvRow
import com.zenmerex.app.core.kv.SealedKvItems
import com.zenmerex.app.platform.nowMs
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The earned achievements, kept as one sealed item under "state" in the
 * account's kv store.
 */
class AchievementBook(
    kv: AccountKv,
    seal: (JsonObject) -> String,
    open: (String) -> JsonElement?,
    cacheFile: File? = null,
    pendingFile: File? = null,
    private val now: () -> Long = ::nowMs,
    background: CoroutineScope,
    /** Called with the whole book whenever a counting found something new. */
    private val publish: suspend (List<Earned>) -> Unit = {},
    /** Called with the entries a counting newly found. */
    private val told: suspend (List<Earned>) -> Unit = {},
) {
    private val store = SealedKvItems(
        kv, AchievementStateKind, seal, open, cacheFile, pendingFile, now,
        "Achievements", background,
    )
    private val lock = kotlinx.coroutines.sync.Mutex()

    private val _ready = MutableStateFlow(false)
    /** True once [load] has finished. */
    val ready: StateFlow<Boolean> = _ready

    val state: StateFlow<AchievementState> =
        store.items.map { it["state"]?.item ?: AchievementState() }
            .stateIn(background, SharingStarted.Eagerly, store.items.value["state"]?.item ?: AchievementState())

    val loaded: StateFlow<Boolean> = store.loaded

    /** One emission per batch that found something, not per item. */
    private val _fresh = MutableSharedFlow<List<Earned>>(extraBufferCapacity = 8, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val fresh: SharedFlow<List<Earned>> = _fresh

    suspend fun load() {
        store.load()
        _ready.value = true
    }

    fun applyChanges(changes: List<KvRow>): Boolean = store.applyChanges(changes)

    /** Reads the story once and files whatever it now proves. */
    suspend fun count(inputs: (AchievementState) -> AchievementFacts.Inputs): List<Earned> {
        // Nothing is counted before the first load has finished.
        if (!_ready.value) return emptyList()
        // The lock keeps two countings from reading the same book and both filing the same entry
        // as news.
        val (got, all) = lock.withLock {
            var out = emptyList<Earned>()
            var whole = emptyList<Earned>()
            // The out and whole lists are set inside the update so they match the state that was
            // actually stored.
            store.updateAll { items ->
                val s = items.firstOrNull() ?: AchievementState()
                val facts = AchievementFacts.of(inputs(s))
                val t = now()
                out = AchievementCatalog.all.filterNot { it.id in s.earned }.mapNotNull { a ->
                    // Never dated later than the counting itself.
                    facts[a.fact]?.reached(a.goal)?.let { Earned(a.id, minOf(it.at, t), it.ref, it.assistant, a.title, a.how, t) }
                }
                // The whole book, not just what this counting found — the
                // publish must say what is true, not what was news.
                whole = (s.earned + out.associateBy { it.id }).values.toList()
                // An empty list means nothing is written, the same as a null from change.
                if (out.isEmpty()) emptyList()
                else {
                    listOf(s.copy(earned = s.earned + out.associateBy { it.id }))
                }
            }
            out to whole
        }
        if (got.isNotEmpty()) {
            AppLog.i("Achievements", "got: ${got.joinToString { it.id }}")
            // With no collector at this moment the emission is lost; the entries stay stored, and
            // announce can emit again.
            _fresh.tryEmit(got)
            // Failures here are only logged; the new entries are already stored.
            runCatching { publish(all) }.onFailure { AppLog.w("Achievements", "not published", it) }
            runCatching { told(got) }.onFailure { AppLog.w("Achievements", "the computers were not told", it) }
        }
        return got
    }

    // This only re-emits and stores nothing.
    fun announce(got: List<Earned>) {
        _fresh.tryEmit(got)
    }

    suspend fun mark(name: String, mark: AchievementState.Mark) {
        // The first mark for a name is kept; later marks are ignored.
        change { st -> if (st.marks[name] != null) null else st.copy(marks = st.marks + (name to mark)) }
    }

    suspend fun pomodoro(id: String, at: Long) {
        change { st -> if (st.pomodoros.containsKey(id)) null else st.copy(pomodoros = st.pomodoros + (id to at)) }
    }

    suspend fun visited(at: Long = now()) {
        val day = AchievementFacts.dayOf(at).toString()
        // This check against the cached state only skips a needless write; the check inside change
        // is the one that counts.
        if (state.value.days.containsKey(day)) return
        change { st -> if (st.days.containsKey(day)) null else st.copy(days = st.days + (day to at)) }
    }

    suspend fun opened() {
        // This only writes while the state is fresh; each such call moves openedAt to now.
        change { st -> if (!st.fresh) null else st.copy(openedAt = now()) }
    }

    /** Marks one tile shown. The proof itself is kept for good. */
    suspend fun seen(id: String) {
        // An unknown id or a tile already seen gives null, so nothing is written.
        change { st ->
            st.earned[id]?.takeIf { !it.seen }?.let { e ->
                st.copy(earned = st.earned + (id to e.copy(seen = true)))
            }
        }
    }

    /** Publishes the whole book again if it holds anything not yet in [published]. */
    suspend fun republish(published: Set<String>) {
        val all = state.value.earned.values.toList()
        if (all.any { it.id !in published }) runCatching { publish(all) }
            .onFailure { AppLog.w("Achievements", "not published", it) }
    }

    suspend fun flush() = store.flush()

    // A null from f leaves the store untouched.
    private suspend fun change(f: (AchievementState) -> AchievementState?) = store.updateAll { all ->
        val s = all.firstOrNull() ?: AchievementState()
        listOfNotNull(f(s))
    }
}
