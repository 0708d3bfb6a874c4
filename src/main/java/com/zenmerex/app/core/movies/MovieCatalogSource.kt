package com.zenmerex.app.core.movies

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.update.UpdateChannel
import com.zenmerex.app.platform.nowMs

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Источник каталога фильмов из канала обновлений: подпись Ed25519 проверяется до разбора,
 * каталог хранится в films.json, состояние последней проверки — в films.state.json.
 */
class MovieCatalogSource(
    /** Каталог для films.json и films.state.json; null — хранение только в памяти. */
    private val dir: File?,
    /** Корень канала обновлений. */
    private val base: String = "https://updates.example/updates",
    private val get: (String) -> ByteArray = UpdateChannel::get,
    private val now: () -> Long = ::nowMs,
    /** Ключ Ed25519, которым проверяется подпись каталога. */
    private val publicKey: String = "DqqoEARPLTKBWGsj5aWjM/r3hrZB+B98dVz+TzkFCtY=",
) {
    private val memory = Mutex()
    private val asking = Mutex()
    private var loaded: LoadedCatalog? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var refreshing = false

    suspend fun load(): LoadedCatalog = withContext(Dispatchers.IO) {
        val have = memory.withLock { loaded ?: readKept()?.also { loaded = it } }
        if (have != null) {
            // Каталог уже есть — отдаём его, а раз в сутки проверяем обновление в фоне.
            val s = readState()
            // A missing state gives checkedAt 0, so the first load with a cached catalog always
            // starts a background check.
            if (now() - (s?.checkedAt ?: 0L) >= DAY && !refreshing) {
                refreshing = true
                scope.launch { try { refresh() } finally { refreshing = false } }
            }
            return@withContext have
        }
        // Каталога нет — ждём загрузку из сети.
        refresh() ?: throw IllegalStateException("Каталог фильмов не загрузился — проверьте связь и повторите")
    }

    fun cached(): LoadedCatalog? = loaded

    /**
     * Serialises foreground and background refreshes so only one network check runs at a time; any
     * failure yields null and keeps the current catalog.
     */
    private suspend fun refresh(): LoadedCatalog? = asking.withLock {
        val fresh = runCatching { fetchNewer(readState()) }
            .onFailure { AppLog.w("Movies", "the catalog was not checked", it) }
            .getOrNull() ?: return@withLock null
        memory.withLock { loaded = fresh }
        fresh
    }

    private fun readKept(): LoadedCatalog? {
        val f = dir?.let { File(it, FILE) }?.takeIf { it.isFile } ?: return null
        // A corrupt films.json gives null, which leads to a network load.
        return runCatching { LoadedCatalog.parse(f.readBytes()) }.getOrNull()
    }

    /** Засеять каталогом заранее, без обращения к сети. */
    fun preload(catalog: LoadedCatalog, kinopoiskRating: Boolean = true) {
        loaded = catalog
        // Marks the check as done now, so no background check runs for a day.
        state = State(checkedAt = now(), version = "preloaded", kinopoiskRating = kinopoiskRating)
        _kinopoiskRating.value = kinopoiskRating
    }

    // До первого чтения состояния флаг считается включённым.
    private val _kinopoiskRating = MutableStateFlow(true)
    /**
     * Reading the state first makes the flow reflect films.state.json before it is returned.
     */
    val kinopoiskRating: StateFlow<Boolean> get() { readState(); return _kinopoiskRating }

    // Состояние последней проверки, кэш в памяти поверх films.state.json.
    private var state: State? = null

    private fun readState(): State? {
        state?.let { return it }
        val f = dir?.let { File(it, STATE) }?.takeIf { it.isFile } ?: return null
        // An unreadable state file is treated as no state: never checked, rating flag on.
        val o = runCatching { HJson.parseToJsonElement(f.readText()) as JsonObject }.getOrNull() ?: return null
        val r = State(
            checkedAt = (o["checkedAt"] as? JsonPrimitive)?.longOrNull ?: 0L,
            version = (o["version"] as? JsonPrimitive)?.contentOrNull ?: "",
            kinopoiskRating = (o["kinopoiskRating"] as? JsonPrimitive)?.booleanOrNull ?: true,
        )
        state = r
        _kinopoiskRating.value = r.kinopoiskRating
        return r
    }

    private fun writeState(st: State) {
        // Memory state and the flag update even when there is no folder or the write fails.
        state = st
        _kinopoiskRating.value = st.kinopoiskRating
        val d = dir ?: return
        runCatching {
            d.mkdirs()
            File(d, STATE).writeText(JsonObject(mapOf(
                "checkedAt" to JsonPrimitive(st.checkedAt),
                "version" to JsonPrimitive(st.version),
                "kinopoiskRating" to JsonPrimitive(st.kinopoiskRating),
            )).toString())
        }
    }

    private data class State(val checkedAt: Long, val version: String, val kinopoiskRating: Boolean = true)

    /** Новее ли опубликованный каталог, чем уже подготовленный; null — остаёмся на кэше. */
    private fun fetchNewer(state: State?): LoadedCatalog? {
        val mb = get("$base/catalog/catalog.json")
        // (.sig is base64 text; it is trimmed before decoding.)
        val ok = runCatching { B64.dec(get("$base/catalog/catalog.json.sig").decodeToString().trim()) }
            .getOrNull()?.let { Crypto.ed25519Verify(B64.dec(publicKey), mb, it) } == true
        /**
         * The signature covers the raw bytes of catalog.json and is checked before they are
         * parsed; an unreadable or undecodable .sig counts as a mismatch.
         */
        check(ok) { "Подпись каталога фильмов не сходится" }
        val meta = HJson.parseToJsonElement(mb.decodeToString()) as JsonObject
        val version = str(meta, "version") ?: error("В описании каталога нет версии")
        // (the flag is stored before the version check, so it changes even without a new snapshot.)
        val kinopoisk = ((meta["flags"] as? JsonObject)?.get("kinopoiskRating") as? JsonPrimitive)?.booleanOrNull ?: true
        val s0 = state ?: State(0L, "")
        writeState(s0.copy(kinopoiskRating = kinopoisk))
        /**
         * Only names like films-20240101.json pass, so the description cannot point the download
         * outside the catalog folder.
         */
        val name = str(meta, "file")?.takeIf { it.matches(Regex("""films-\d{8}\.json""")) }
            ?: error("В описании каталога странное имя файла")
        // Та же версия и каталог уже есть на диске или в памяти — только отмечаем время проверки.
        if (state?.version == version && (loaded != null || readKept() != null)) {
            writeState(State(now(), version, kinopoisk))
            return null
        }
        val bytes = get("$base/catalog/$name")
        /**
         * Size and SHA-256 come from the signed description, so the snapshot inherits its
         * signature; the hash is compared as lowercase hex, two digits per byte.
         */
        check((meta["bytes"] as? JsonPrimitive)?.longOrNull == bytes.size.toLong()) { "Размер каталога не сходится с описанием" }
        check(Crypto.sha256(bytes).joinToString("") { "%02x".format(it) } == str(meta, "sha256")) { "Контрольная сумма каталога не сходится" }
        // (parsed before writing, so a broken snapshot is never saved to films.json)
        val catalog = LoadedCatalog.parse(bytes)
        dir?.let { d ->
            runCatching { d.mkdirs(); File(d, FILE).writeBytes(bytes) }
        }
        writeState(State(now(), version, kinopoisk))
        return catalog
    }

    private fun str(o: JsonObject, k: String) = (o[k] as? JsonPrimitive)?.contentOrNull

    companion object {
        /**
         * 24 × 60 × 60,000 = 86,400,000 ms.
         */
        private const val DAY = 24L * 60 * 60_000
        private const val FILE = "films.json"
        private const val STATE = "films.state.json"
    }
}
