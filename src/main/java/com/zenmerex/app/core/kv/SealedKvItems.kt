package com.zenmerex.app.core.kv

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.platform.writeReplacing
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Elementer sealet i KV. Disken er kladden, KV er sannheten, og endringer settes i
 * kø til relayet tar imot dem.
 */
class SealedKvItems<T : Any>(
    private val kv: AccountKv,
    private val kind: KvItemKind<T>,
    private val seal: (JsonObject) -> String,
    private val open: (String) -> JsonElement?,
    private val cacheFile: File? = null,
    private val pendingFile: File? = null,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val tag: String = "KvItems",
    /** Der sendingene får kjøre når et skriv ikke skal vente på nettet. */
    private val background: CoroutineScope? = null,
) {

    /** Et element sammen med versjonen serveren har for det. */
    data class Stored<T : Any>(val item: T, val version: Long)

    private val _items = MutableStateFlow<Map<String, Stored<T>>>(emptyMap())
    val items: StateFlow<Map<String, Stored<T>>> = _items
    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded

    /**
     * Det brukeren har endret som ennå ikke har kommet frem. [wanted] er null
     * når det er slettet, [baseVersion] er den serveren hadde da brukeren
     * begynte, og [base] er hva som lå der, til sammenslåing ved konflikt.
     */
    private data class Pending<T : Any>(
        val base: T?,
        val baseVersion: Long,
        val wanted: T?,
        val unlessChanged: Boolean = false,
    )

    private val pending = LinkedHashMap<String, Pending<T>>()
    private val _waiting = MutableStateFlow(0)
    /** Hvor mange endringer som venter på nettet. */
    val waiting: StateFlow<Int> = _waiting
    private val lock = Mutex()
    private val flushing = Mutex()

    // The cache is read first so that queued changes from readPending are laid over it.
    init {
        readCache()
        readPending()
    }

    fun key(id: String): String = kind.prefix + id

    /** Henter alt fra KV, legger ventende endringer oppå og sender dem. */
    suspend fun load() {
        val rows = listAll()
        val fresh = rows.mapNotNull { row ->
            kind.read(open(row.value))?.let { kind.id(it) to Stored(it, row.version) }
        }.toMap()
        lock.withLock {
            // Ids with a queued change ignore the server row. Locally deleted ids drop out because
            // mine skips null wanted.
            val kept = fresh.filterKeys { it !in pending }
            val mine = pending.mapNotNull { (id, p) ->
                p.wanted?.let {
                    // The shown item is the local one, but it carries the server version, or -1 if
                    // the server has none.
                    id to Stored(it, fresh[id]?.version ?: -1L)
                }
            }
            _items.value = kept + mine
            _loaded.value = true
            writeCache()
        }
        flush()
    }

    /** Alt under prefikset, også når skuffene under [KvItemKind.shards] trengs. */
    private suspend fun listAll(): List<KvRow> {
        val rows = kv.list(kind.prefix)
        // A listing of fewer than 1000 rows is taken as complete. At 1000 or more it is assumed
        // cut off, and the shards are listed instead.
        if (rows.size < 1000) return rows
        if (kind.shards.isEmpty()) {
            AppLog.w(tag, "more than 1000 under ${kind.prefix}: the rest is not listed")
            return rows
        }
        val all = ArrayList<KvRow>()
        for (shard in kind.shards) {
            val part = kv.list(shard)
            if (part.size >= 1000) {
                AppLog.w(tag, "more than 1000 under $shard: the rest is not listed")
            }
            all.addAll(part)
        }
        // Shards may overlap, so duplicate keys are kept once.
        return all.distinctBy { it.key }
    }

    /** Rader som har endret seg. Returnerer om noe som gjelder samlingen kom. */
    fun applyChanges(changes: List<KvRow>): Boolean {
        var touched = false
        for (change in changes) {
            if (!change.key.startsWith(kind.prefix)) continue
            val id = change.key.removePrefix(kind.prefix)
            // This counts as touched even when the row later fails to read.
            touched = true
            // An empty value marks a deleted row.
            if (change.value.isEmpty()) {
                // Slettet der mens brukeren har en endring i kø: det brukeren
                // gjorde sist, gjelder.
                if (id in pending) continue
                _items.update { it - id }
                continue
            }
            val item = kind.read(open(change.value)) ?: continue
            val mine = pending[id]
            // Slettet lokalt og ikke sendt ennå: raden fra serveren skal ikke
            // vise elementet igjen.
            if (mine != null && mine.wanted == null) continue
            _items.update { current ->
                // Har brukeren en endring i kø, er det den som vises.
                val styrer = mine?.wanted ?: item
                // The server version is stored even when the queued local item is shown.
                current + (id to Stored(styrer, change.version))
            }
        }
        if (touched) writeCache()
        return touched
    }

    /** Legger ett element, lokalt først. */
    suspend fun save(item: T) = saveAll(listOf(item))

    /** Legger flere elementer om gangen. */
    suspend fun saveAll(items: List<T>) {
        if (items.isEmpty()) return
        lock.withLock { putLocked(items) }
        send()
    }

    /** Lar [change] lage endrede elementer ut fra alle nåværende, under låsen. */
    suspend fun updateAll(change: (Collection<T>) -> List<T>) {
        val wrote = lock.withLock {
            val result = change(_items.value.values.map { it.item })
            if (result.isNotEmpty()) putLocked(result)
            result.isNotEmpty()
        }
        if (wrote) send()
    }

    private fun putLocked(items: List<T>) {
        val t = now()
        for (item in items) {
            val id = kind.id(item)
            val earlier = pending[id]
            // Basis er den serveren hadde da brukeren først rørte elementet,
            // ikke det som ligger der nå.
            val base = earlier?.base ?: _items.value[id]?.item
            // Tidsstempelet skal alltid ligge etter basisens, også når klokka
            // går bak.
            val local = base?.let(kind::updatedAt) ?: 0L
            // With a base updatedAt of 900 and a clock at 500, the item is stamped 901.
            val stamped = kind.stamped(item, maxOf(t, local + 1))
            // The base version stays the one from the first unsent change. -1 means the item was
            // not known on the server.
            val baseVersion = earlier?.baseVersion ?: _items.value[id]?.version ?: -1L
            pending[id] = Pending(base, baseVersion, stamped)
            _items.update {
                it + (id to Stored(stamped, it[id]?.version ?: -1L))
            }
        }
        _waiting.value = pending.size
        writePending()
        writeCache()
    }

    private suspend fun send() {
        val bg = background
        if (bg == null) {
            // Uten bakgrunnsscope sendes det med en gang.
            flush()
            return
        }
        bg.launch {
            try { flush() } catch (e: Throwable) {
                // Feilen logges bare; endringene ligger fortsatt i køen.
                AppLog.w(tag, "the changes were not sent", e)
            }
        }
    }

    /** Om noen av disse id-ene har endringer som venter. */
    suspend fun waitingAmong(ids: Collection<String>): Boolean =
        lock.withLock { ids.any { it in pending } }

    /**
     * [unlessChanged]: slettingen gjelder bare om elementet ikke er endret et
     * annet sted siden basis.
     */
    suspend fun delete(id: String, unlessChanged: Boolean = false) {
        lock.withLock {
            val earlier = pending[id]
            val known = _items.value[id]
            // Nothing known and nothing queued: there is nothing to delete and nothing is sent.
            if (earlier == null && known == null) return@withLock
            pending[id] = Pending(
                base = earlier?.base ?: known?.item,
                baseVersion = earlier?.baseVersion ?: known?.version ?: -1L,
                wanted = null,
                unlessChanged = unlessChanged,
            )
            _items.update { it - id }
            _waiting.value = pending.size
            writePending()
            writeCache()
        }
        send()
    }

    /** Kjører alle endringer i kø mot KV og lar dem som ikke kommer frem nå, vente. */
    suspend fun flush() {
        // The flushing mutex lets only one flush run at a time. The lock is held only while
        // reading or updating the queue, never across a network call, so saves and deletes can go
        // on during a send.
        flushing.withLock {
            // Ids that still conflict after flushOne are skipped in later rounds. Without this the
            // loop would send the same batch forever.
            val stuck = HashSet<String>()
            while (true) {
                // At most 100 entries per call, taken in the order the ids first entered the
                // queue. Re-putting an id does not move it in the LinkedHashMap.
                val batch = lock.withLock {
                    pending.entries.filterNot { it.key in stuck }
                        .take(100)
                        .map { it.key to it.value }
                }
                if (batch.isEmpty()) return
                val write = try {
                    kv.mutate(
                        batch.map { (id, p) ->
                            KvMutation(
                                key(id),
                                p.wanted?.let { seal(kind.write(it)) },
                                p.baseVersion,
                            )
                        },
                    )
                } catch (e: Exception) {
                    // Nettet er ikke der. Alt blir liggende i køen.
                    AppLog.w(tag, "the relay is not there: ${batch.size} change(s) wait", e)
                    return
                }

                when (write) {
                    is KvWrite.Written -> lock.withLock {
                        for ((id, p) in batch) {
                            val version = write.versions[key(id)]
                            // Endret underveis betyr fortsatt kø.
                            written(id, p, p.wanted, version ?: (p.baseVersion + 1))
                        }
                        persist()
                    }
                    // Ved konflikt prøves hver endring for seg; de som ikke
                    // kommer gjennom, hoppes over i neste runde.
                    else -> for ((id, p) in batch) {
                        // Null means the relay stopped answering, so the whole flush ends and
                        // everything not yet written stays queued.
                        val sent = flushOne(id, p) ?: return
                        if (!sent) stuck.add(id)
                    }
                }
            }
        }
    }

    /**
     * Sender én endring for seg, med opptil tre forsøk ved konflikt. Null når
     * nettet ikke svarer, false når den fortsatt møter en annen endring.
     */
    private suspend fun flushOne(id: String, p: Pending<T>): Boolean? {
        var wanted = p.wanted
        var version = p.baseVersion
        // Each conflict updates the version to the current one, and for a non-null change merges
        // with theirs before the next attempt.
        repeat(3) {
            val write = try {
                kv.mutate(
                    listOf(
                        KvMutation(
                            key(id),
                            wanted?.let { seal(kind.write(it)) },
                            version,
                        ),
                    ),
                )
            } catch (e: Exception) {
                AppLog.w(tag, "the relay is not there: the change of $id waits", e)
                return null
            }
            when (write) {
                is KvWrite.Written -> {
                    lock.withLock {
                        written(id, p, wanted, write.versions[key(id)] ?: (version + 1))
                        persist()
                    }
                    return true
                }
                is KvWrite.Conflict -> {
                    val current = write.current.firstOrNull { it.key == key(id) }
                    // -1 stands for a key that has no row on the server.
                    version = current?.version ?: -1L
                    // An empty value is a deletion, so theirs stays null and a non-null change is
                    // simply retried against the new version.
                    val theirs = current?.value?.takeIf { it.isNotEmpty() }
                        ?.let { kind.read(open(it)) }
                    // Slår endringen sammen med det som ligger der nå.
                    if (wanted != null && theirs != null) {
                        val merged = kind.merge(p.base, wanted, theirs)
                        // Den sammenslåtte skal ligge etter deres i tid.
                        wanted = kind.stamped(
                            merged,
                            maxOf(now(), kind.updatedAt(theirs) + 1),
                        )
                    }
                    // En betinget sletting faller bort når elementet er
                    // endret siden basis.
                    if (wanted == null && p.unlessChanged && theirs != null && theirs != p.base) {
                        lock.withLock {
                            written(id, p, theirs, version)
                            persist()
                        }
                        return true
                    }
                    // Er det alt slettet der, er slettingen gjennomført.
                    if (wanted == null && current != null && current.value.isEmpty()) {
                        lock.withLock {
                            written(id, p, null, version)
                            persist()
                        }
                        return true
                    }
                }
            }
        }
        AppLog.w(tag, "the change of $id keeps meeting another; it waits")
        return false
    }

    /**
     * Fører et skriv som kom frem inn i køen og samlingen. En senere endring
     * av samme element legges oppå det som ble skrevet.
     */
    private fun written(id: String, p: Pending<T>, item: T?, version: Long) {
        val later = pending[id]
        when {
            // Uendret: nå gjelder det nettopp skrevne.
            later === p -> {
                pending.remove(id)
                if (item != null) _items.update { it + (id to Stored(item, version)) }
                else _items.update { it - id }
            }
            // En betinget sletting som kom etter, faller bort når elementet
            // er endret.
            later != null && later.wanted == null && later.unlessChanged
                && item != null && item != p.wanted -> {
                pending.remove(id)
                _items.update { it + (id to Stored(item, version)) }
            }
            // Brukeren har endret mer siden: det nye legges oppå det som ble
            // skrevet.
            later != null -> {
                val wantedLater = later.wanted
                val wantedThen = p.wanted
                // The later change is merged with the sent item as its base and the written item
                // as theirs. It is then stamped after the written item.
                val newWanted = if (wantedLater != null && item != null && wantedThen != null) {
                    kind.stamped(
                        kind.merge(wantedThen, wantedLater, item),
                        maxOf(kind.updatedAt(wantedLater), kind.updatedAt(item) + 1),
                    )
                } else wantedLater
                // The written item and its version become the new base, so the next send is
                // conditioned on what is now stored.
                pending[id] = Pending(item, version, newWanted, later.unlessChanged)
                if (newWanted != null) _items.update { it + (id to Stored(newWanted, version)) }
            }
        }
    }

    private fun persist() {
        _waiting.value = pending.size
        writePending()
        writeCache()
    }

    // — Bufring —————————————————————————————————————————————————————————————

    private fun writeCache() {
        val file = cacheFile ?: return
        try {
            val array = JsonArray(_items.value.values.map { s ->
                JsonObject(mapOf("item" to kind.write(s.item), "version" to JsonPrimitive(s.version)))
            })
            writeReplacing(file, array.toString())
        } catch (e: Throwable) {
            AppLog.w(tag, "the copy was not written", e)
        }
    }

    private fun readCache() {
        val file = cacheFile ?: return
        if (!file.isFile) return
        try {
            // A top level that is not an array fails the cast and leaves the cache unread. On
            // success, loaded turns true before any network load.
            _items.value = (HJson.parseToJsonElement(file.readText()) as JsonArray).mapNotNull { element ->
                val o = element as? JsonObject ?: return@mapNotNull null
                val item = kind.read(o["item"]) ?: return@mapNotNull null
                // A missing or non-numeric version reads as -1.
                item.let { kind.id(it) to Stored(it, (o["version"] as? JsonPrimitive)?.longOrNull ?: -1L) }
            }.toMap()
            _loaded.value = true
        } catch (_: Throwable) {
            // En ødelagt bufring er bare bufring.
        }
    }

    private fun writePending() {
        val file = pendingFile ?: return
        try {
            // An empty queue removes the file, so a restart finds nothing to resend.
            if (pending.isEmpty()) {
                file.delete()
                return
            }
            val array = JsonArray(pending.map { (id, p) ->
                JsonObject(buildMap<String, JsonElement> {
                    put("id", JsonPrimitive(id))
                    p.base?.let { put("base", kind.write(it)) }
                    put("baseVersion", JsonPrimitive(p.baseVersion))
                    p.wanted?.let { put("wanted", kind.write(it)) }
                    // The flag is written only when true; when absent it reads back as false.
                    if (p.unlessChanged) put("unlessChanged", JsonPrimitive(true))
                })
            })
            writeReplacing(file, array.toString())
        } catch (e: Throwable) {
            AppLog.w(tag, "the waiting changes were not written", e)
        }
    }

    private fun readPending() {
        val file = pendingFile ?: return
        if (!file.isFile) return
        try {
            for (element in (HJson.parseToJsonElement(file.readText()) as JsonArray)) {
                val o = element as? JsonObject ?: continue
                // Uten lagret id bygges den av elementet selv.
                val wanted = kind.read(o["wanted"])
                // A deletion saved without an id has no item to take one from and is skipped.
                val id = (o["id"] as? JsonPrimitive)?.content
                    ?: wanted?.let(kind::id)
                    ?: continue
                pending[id] = Pending(
                    base = kind.read(o["base"]),
                    baseVersion = (o["baseVersion"] as? JsonPrimitive)?.longOrNull ?: -1L,
                    wanted = wanted,
                    unlessChanged = (o["unlessChanged"] as? JsonPrimitive)?.booleanOrNull == true,
                )
                // En ventende endring skal også synes på skjermen.
                wanted?.let { kept -> _items.update { it + (id to Stored(kept, it[id]?.version ?: -1L)) } }
                    ?: _items.update { it - id }
            }
            _waiting.value = pending.size
        } catch (_: Throwable) {
            // En ødelagt kø leses ikke.
        }
    }

}
