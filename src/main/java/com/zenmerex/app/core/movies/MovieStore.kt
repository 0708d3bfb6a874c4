package com.zenmerex.app.core.movies

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.kv.AccountKv
import com.zenmerex.app.core.kv.KvMutation
import com.zenmerex.app.core.kv.KvRow
import com.zenmerex.app.core.kv.KvWrite
import com.zenmerex.app.core.kv.SealedKvItems
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.plans.PlanType
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import java.io.File
import java.util.UUID

/** Your movie list: cache + pending queue, passed-by films, merging of doubles and catalog linking. */
class MovieStore(
    private val kv: AccountKv,
    private val seal: (JsonObject) -> String,
    private val open: (String) -> JsonElement,
    cacheFile: File? = null,
    pendingFile: File? = null,
    private val now: () -> Long = { System.currentTimeMillis() },
    /** Where queued writes run; a private scope when null. */
    background: CoroutineScope? = null,
    passSeal: (JsonObject) -> String = seal,
    passOpen: (String) -> JsonElement = open,
    passCacheFile: File? = null,
    passPendingFile: File? = null,
) {
    private val store = SealedKvItems(kv, MovieKind, seal, open, cacheFile, pendingFile, now,
        "Movies", background)
    private val passStore = SealedKvItems(kv, MoviePassKind, passSeal, passOpen, passCacheFile, passPendingFile, now,
        "MoviePasses", background)
    // Same scope the stores use, or a private one with a SupervisorJob.
    private val later = background ?: CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val items = store.items
    val loaded = store.loaded
    val waiting = store.waiting
    val passes = passStore.items

    /** Loads the passes, then the movies, and merges any doubles; a failed pass load is rethrown last. */
    suspend fun load() {
        // A failed pass load is held, not thrown, so the movies still load and doubles still
        // merge; the error surfaces only after both.
        val passed = runCatching { passStore.load() }
        store.load()
        heal()
        passed.getOrThrow()
    }

    /** Hands both stores the watcher's fresh rows. */
    fun applyChanges(changes: List<KvRow>) {
        store.applyChanges(changes)
        passStore.applyChanges(changes)
    }

    /** The latest pass recorded under any of the film's keys. */
    fun passOf(keys: Collection<String>): MoviePass? =
        keys.mapNotNull { passes.value[MoviePass.idOf(it)]?.item }.maxByOrNull { it.at }

    fun hidden(keys: Collection<String>, chosen: Boolean = false, skipped: MovieItem? = null): Boolean {
        // A skipped film without a pass of its own counts as passed twice at its last update.
        val pass = passOf(keys) ?: skipped?.let { MoviePass(it.id, it.updatedAt, it.updatedAt, 2) } ?: return false
        return pass.hides(now(), chosen)
    }

    /** Passed by within the last 180 days. */
    fun reminded(keys: Collection<String>): Boolean =
        passOf(keys)?.let { now() - it.at < 15_552_000_000L } ?: false

    fun passSoon(key: String, was: MoviePass?) {
        enqueue("passed by") {
            val it = now()
            // The count goes up from the previous pass, so a first pass has count 1.
            passStore.save(MoviePass(key, it, it, (was?.count ?: 0) + 1))
        }
    }

    fun unpassSoon(key: String, was: MoviePass?) {
        enqueue("restored") {
            // Restores the earlier pass, or drops the pass when there was none.
            if (was != null) passStore.save(was) else passStore.delete(MoviePass.idOf(key))
        }
    }

    suspend fun save(movie: MovieItem) {
        store.save(movie)
    }

    suspend fun delete(id: String) {
        store.delete(id)
    }

    fun saveSoon(movie: MovieItem) {
        enqueue("kept") { save(movie) }
    }

    fun deleteSoon(id: String) {
        enqueue("removed") { delete(id) }
    }

    suspend fun flush() {
        store.flush()
    }

    fun newId(): String = UUID.randomUUID().toString().lowercase()

    /** Bring a search/import result in: same film merged, new ones added. */
    suspend fun import(found: List<FoundMovie>, catalog: LoadedCatalog? = null): MovieImport.Result {
        val (merged, result) = MovieImport.merge(items.value.values.map { it.item }, found, now(), BY_IMPORT) { newId() }
        val out = if (catalog == null) merged else {
            val linked = MovieLinker.linkAll(merged, catalog).first
            // Linked items replace merged ones by id; the rest stay as merged.
            merged.map { m -> linked.firstOrNull { it.id == m.id } ?: m }
        }
        store.saveAll(out)
        heal() // merge any doubles the import made
        return result
    }

    /**
     * Imports the movies of watched-list notes in Plans, once per note. The moved note ids are
     * written only when nothing is still waiting to be saved.
     */
    suspend fun moveFromPlans(plans: Collection<PlanItem>, catalog: LoadedCatalog? = null): MovieImport.Result? {
        val watched = plans.filter { it.type == PlanType.Note && !it.archived &&
            MovieImport.isWatchedNote(it.title) && !it.text.isNullOrBlank() }
        if (watched.isEmpty()) return null
        val (already, clockVersion) = readMoved()
        val fresh = watched.filterNot { it.id in already }
        if (fresh.isEmpty()) return null // all of them were moved before
        val found = fresh.flatMap { MovieImport.fromNote(it.text.orEmpty()) }
        val result = if (found.isEmpty()) null else import(found, catalog)
        // Flushing first lets the waiting count show whether the imported films were all stored;
        // if any still wait, the notes stay unmarked and are read again.
        store.flush()
        if (waiting.value > 0) return result
        try {
            val next = JsonObject(mapOf(
                "v" to JsonPrimitive(1),
                "movedNotes" to JsonArray((already + fresh.map { it.id }).map { JsonPrimitive(it) }),
            ))
            // The version read with the moved ids goes in as the expected version of this write.
            kv.mutate(listOf(KvMutation(META_KEY, seal(next), clockVersion)))
        } catch (e: Throwable) {
            // The notes stay unmarked and are checked again next time.
            AppLog.w("Movies", "the move is remembered next time", e)
        }
        return result
    }

    private suspend fun readMoved(): Pair<Set<String>, Long> {
        // Only the exact meta key counts; with no row the set is empty and the version -1.
        val row = kv.list(META_KEY).firstOrNull { it.key == META_KEY } ?: return emptySet<String>() to -1L
        // A row that opens to something other than an object with an array gives an empty set.
        val ids = (open(row.value) as? JsonObject)?.get("movedNotes") as? JsonArray
        return ids.orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.toSet() to row.version
    }

    /** Re-runs catalog linking over all movies; only changed items are saved. */
    suspend fun linkAll(catalog: LoadedCatalog): MovieLinker.Report {
        var report = MovieLinker.Report(0, 0, 0)
        store.updateAll {
            // The report holds the figures from the last run of this block.
            val (next, r) = MovieLinker.linkAll(it, catalog)
            report = r
            next
        }
        return report
    }

    /** Merges every group of doubles into its keeper; returns how many doubles were merged. */
    suspend fun heal(): Int {
        var merged = 0
        for ((keeper, doubles) in MovieImport.doubles(items.value.values.map { it.item })) {
            // Only doubles in groups that were written are counted.
            if (mergeGroup(keeper, doubles)) merged += doubles.size
        }
        return merged
    }

    /**
     * Writes the combined keeper and deletes the doubles in one versioned mutation. Skips groups
     * that aren't all stored or still have pending writes.
     */
    private suspend fun mergeGroup(
        keeper: MovieItem,
        doubles: List<MovieItem>,
        combine: (MovieItem, MovieItem) -> MovieItem = MovieImport::absorb,
    ): Boolean {
        val stored = items.value
        val group = listOf(keeper) + doubles
        // -1 marks a member missing from the cache; such a group is not merged.
        val versions = group.map { stored[it.id]?.version ?: -1L }
        if (versions.any { it < 0L }) return false
        // A member with a queued write is left alone so the merge doesn't overwrite that write.
        if (store.waitingAmong(group.map { it.id })) return false
        // An unchanged keeper is written as is. A changed one is stamped one past its own time if
        // the clock lags: now 1000, updatedAt 1500 gives 1501.
        val one = doubles.fold(keeper, combine).let {
            if (it == keeper) it else MovieKind.stamped(it, maxOf(now(), it.updatedAt + 1L))
        }
        val sealed = seal(one.toJson())
        // versions[0] belongs to the keeper and versions[i + 1] to doubles[i], because the group
        // lists the keeper first.
        val writes = listOf(KvMutation("@zenmerex/movie/v1/${keeper.id}", sealed, versions[0])) +
            doubles.mapIndexed { i, d -> KvMutation("@zenmerex/movie/v1/${d.id}", null, versions[i + 1]) }
        // A thrown error or any result other than Written means nothing merged.
        val r = runCatching { kv.mutate(writes) }.getOrNull() as? KvWrite.Written ?: return false
        // Deleted keys go in as rows with an empty value, and a key missing from the result gets
        // version -1.
        store.applyChanges(writes.map { w -> KvRow(w.key, w.value ?: "", r.versions[w.key] ?: -1L) })
        return true
    }

    suspend fun merge(keeper: String, double: String): Boolean {
        // Pending writes are flushed so the merge reads stored versions.
        flush()
        val k = items.value[keeper]?.item ?: return false
        val d = items.value[double]?.item ?: return false
        return mergeGroup(k, listOf(d), MovieImport::absorb)
    }

    /** Queued like every other change; the result tells whether the merge landed. */
    fun mergeSoon(keeper: String, double: String): Deferred<Boolean> {
        val out = CompletableDeferred<Boolean>()
        enqueue("merged") {
            // complete has no effect once the deferred is done, so the finally yields false only
            // when merge threw.
            try {
                out.complete(merge(keeper, double))
            } finally {
                out.complete(false)
            }
        }
        return out
    }

    /** Where a swipe answer landed: the film and what it was before, or the film the answer created. */
    class Answered(val id: String, val was: MovieStatus?, val created: MovieItem?, val wasUnmarked: Boolean = false)

    /**
     * Records a swipe answer off the gesture's path. A film already on the list just gets the new
     * status; otherwise the found film is merged in. The result completes with null when nothing landed.
     */
    fun answerSoon(found: FoundMovie, status: MovieStatus, knownId: String?): Deferred<Answered?> {
        val landed = CompletableDeferred<Answered?>()
        enqueue("kept") {
            try {
                val existing = items.value.values.map { it.item }
                // The known id wins; otherwise the first stored film that is the same film is
                // used.
                val existingItem = knownId?.let { items.value[it]?.item }
                    ?: existing.firstOrNull { MovieImport.sameFilm(it, found) }
                if (existingItem != null) {
                    // A write happens only when the status differs or the film is unmarked.
                    if (existingItem.status != status || existingItem.unmarked)
                        store.save(existingItem.copy(status = status, unmarked = false))
                    // The old status and unmarked flag are kept so undo can put them back.
                    landed.complete(Answered(existingItem.id, existingItem.status, null, existingItem.unmarked))
                } else {
                    val (next, _) = MovieImport.merge(existing, listOf(found.copy(status = status)),
                        now(), BY_APP_SWIPE) { newId() }
                    store.saveAll(next)
                    val made = next.firstOrNull { MovieImport.sameFilm(it, found) }
                    landed.complete(made?.let { Answered(it.id, null, it) })
                }
            } finally {
                landed.complete(null) // don't strand the gesture's await
            }
        }
        return landed
    }

    /** Records an answer given on a film's card, [movie] as it now stands at [at], in order with the swipes. */
    fun recordAnswerSoon(movie: MovieItem, at: Long) {
        enqueue("kept") { store.save(movie.copy(updatedAt = maxOf(movie.updatedAt, at))) }
    }

    fun undoSoon(answered: Deferred<Answered?>) {
        enqueue("restored") {
            // A null answer means nothing landed, so there is nothing to undo.
            val a = answered.await() ?: return@enqueue
            val created = a.created
            if (created != null) {
                // A film the answer created is removed whole.
                delete(created.id)
            } else {
                val live = items.value[a.id]?.item ?: return@enqueue
                store.save(live.copy(status = a.was ?: live.status, unmarked = a.wasUnmarked))
            }
        }
    }

    // Every change runs through one consumer, in the order it was queued; a failure is logged.
    private fun enqueue(description: String, change: suspend () -> Unit) {
        // The lock keeps two callers from both launching a consumer; a new one starts only when
        // none is active.
        synchronized(queued) {
            if (consumer?.isActive != true)
                consumer = later.launch { for (next in queued) next() }
        }
        queued.trySend {
            // Each change catches its own error so one failure doesn't end the consumer's loop.
            try { change() } catch (e: Throwable) { AppLog.w("Movies", "the film was not $description", e) }
        }
    }

    // Unlimited capacity, so trySend doesn't fail for lack of room.
    private val queued = Channel<suspend () -> Unit>(Channel.UNLIMITED)
    private var consumer: Job? = null

    companion object {
        const val BY_IMPORT = "import"
        const val BY_APP_SWIPE = "swipe"
        const val META_KEY = "@zenmerex/movie-meta/v1"
    }
}
