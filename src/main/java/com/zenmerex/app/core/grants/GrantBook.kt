package com.zenmerex.app.core.grants

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getObj
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.platform.nowMs
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Гранты приложения поверх канала к реле.
 *
 * Канал — два suspend-обработчика оболочки: [fetchKeys] и [fetchOwn]. Ключи хранятся в [file] и
 * переживают перезагрузку процесса, но не старше дня: пока свежие — в реле не ходит. Неизвестный
 * `kid` допускает перезапрос не чаще раза в [UNKNOWN_KID_GAP_MS].
 *
 * Проверенные токены кэшируются.
 */
class GrantBook(
    private val fetchKeys: suspend () -> JsonElement,
    private val fetchOwn: suspend () -> JsonElement,
    private val file: File?,
    private val now: () -> Long = ::nowMs,
) {

    /** Ключи реле: неизвестно, никаких, есть [Some.byKid]. */
    sealed interface Keys {
        data object Unknown : Keys
        data object None : Keys
        class Some(val byKid: Map<String, ByteArray>) : Keys
    }

    /** Выданное пользователю: предмет, дата, за что, токен (может отсутствовать). */
    data class Owned(val item: String, val at: Long, val why: String, val grant: String?)

    private val asking = Mutex()
    private var keys: Keys = Keys.Unknown
    private var fetchedAt = 0L
    private var askedAt = 0L
    private var loaded = false

    /**
     * check runs outside the mutex, so every access to this map is synchronized on it.
     */
    private val checked = HashMap<String, Grant>()

    private val _own = MutableStateFlow<List<Owned>?>(null)

    /** Список выданного; null, пока не загружен. */
    val own: StateFlow<List<Owned>?> = _own

    /**
     * Ключи реле. Пока не прошёл день, в реле не ходит; устаревшие или неизвестные перезапрашивает
     * не чаще [RETRY_MS], а неизвестный [kid] — не чаще [UNKNOWN_KID_GAP_MS].
     */
    suspend fun keys(kid: String? = null): Keys = asking.withLock {
        // This is marked before reading, so a failed or missing file is never read again and
        // preloadKeys is not overwritten by it.
        if (!loaded) {
            loaded = true
            withContext(Dispatchers.Default) { readKept() }
        }
        val t = now()
        // Keys.None counts as fresh too, so an empty key set from the relay is kept for a full
        // day, like real keys.
        val fresh = keys !is Keys.Unknown && t - fetchedAt < DAY_MS
        val unknownKid = kid != null &&
            (keys as? Keys.Some)?.byKid?.containsKey(kid) == false &&
            t - askedAt >= UNKNOWN_KID_GAP_MS
        // Stale keys are asked again at most once per RETRY_MS. An unknown kid forces a fetch even
        // when the keys are fresh, but only after UNKNOWN_KID_GAP_MS. With askedAt 500,000 and t
        // 1,000,000, the gap is 500,000 < 600,000, so no fetch is made.
        if ((!fresh && t - askedAt >= RETRY_MS) || unknownKid) {
            // This is set before the call, so a failed fetch also waits out RETRY_MS before the
            // next try.
            askedAt = t
            runCatching { fetchKeys() }.onSuccess { r ->
                keys = keysOf(r)
                // This must be set before writeKept, which stores fetchedAt beside the raw
                // response.
                fetchedAt = t
                withContext(Dispatchers.Default) { writeKept(r) }
            }.onFailure { AppLog.i(TAG, "the relay's grant keys were not got (${it.message})") }
        }
        keys
    }

    companion object {
        /** Срок свежести ключей. */
        const val DAY_MS: Long = 86_400_000
        /** Промежуток между перезапросами на неизвестный kid. */
        const val UNKNOWN_KID_GAP_MS: Long = 600_000
        /** Минимум между перезапросами устаревших ключей. */
        const val RETRY_MS: Long = 60_000
        /** Размер кэша проверенных токенов; при переполнении он сбрасывается. */
        const val CHECKED_MAX = 512
        private const val TAG = "Grants"

        /** Ответ для [fetchKeys] без ключей. */
        fun noKeysResponse(): JsonElement = JsonObject(mapOf("keys" to JsonArray(emptyList())))
    }

    /**
     * Разобрать токен, проверить подпись ключом его kid и сверить sub, item и срок. Проверенные
     * токены кэшируются.
     */
    suspend fun check(token: String?, sub: String, item: String? = null): Grant? {
        if (token == null) return null
        val claimed = GrantTokens.read(token) ?: return null
        // Passing the kid lets an unknown kid trigger a throttled refetch.
        val byKid = (keys(claimed.kid) as? Keys.Some)?.byKid ?: return null
        val t = now()
        val key = byKid[claimed.kid] ?: return null
        // The cache is keyed by the whole token and skips only the signature check. The sub, item
        // and expiry checks below still run on every call, so a cached grant still expires.
        val g = synchronized(checked) { checked[token] }
            ?: withContext(Dispatchers.Default) {
                GrantTokens.verify(token, mapOf(claimed.kid to key), now = t)
            }
                ?.also { g -> synchronized(checked) {
                    // Кэш ограничен: при переполнении сбрасывается целиком.
                    if (checked.size >= CHECKED_MAX) checked.clear()
                    checked[token] = g
                } }
            ?: return null
        if (g.sub != sub) return null
        if (item != null && g.item != item) return null
        if (g.exp != null && g.exp <= t) return null
        return g
    }

    /**
     * Из записей прогресса: какие ачивки и когда подтверждены грантом для [personId]. null — у реле
     * нет ключей; пустой список — ключи неизвестны.
     */
    suspend fun provenAchievements(personId: String, entries: JsonArray?): List<Pair<String, Long>>? {
        when (keys()) {
            Keys.None -> return null
            Keys.Unknown -> return emptyList()
            is Keys.Some -> Unit
        }
        val out = ArrayList<Pair<String, Long>>()
        for (e in entries ?: JsonArray(emptyList())) {
            val id = e["id"].getStr() ?: continue
            val g = check(e["grant"].getStr(), personId, "achievement:$id")
            if (g != null) out.add(id to g.at)
        }
        return out
    }

    /**
     * Обновить список выданного из канала и вернуть его. Записи без допустимого предмета
     * отбрасываются.
     */
    suspend fun refreshOwn(): List<Owned> {
        val list = fetchOwn()["items"].getArr().orEmpty().mapNotNull {
            val item = it["item"].getStr()?.takeIf(GrantTokens::isItem) ?: return@mapNotNull null
            // A missing time becomes 0 and a missing reason becomes empty.
            Owned(item, it["at"].getLong() ?: 0, it["why"].getStr().orEmpty(), it["grant"].getStr())
        }
        _own.value = list
        return list
    }

    /** Заранее задать ключи, как будто они только что получены. */
    fun preloadKeys(byKid: Map<String, ByteArray>) {
        // This skips the mutex and marks the file as read, so kept keys never replace these.
        loaded = true
        keys = if (byKid.isEmpty()) Keys.None else Keys.Some(byKid)
        fetchedAt = now()
        askedAt = fetchedAt
    }

    fun preloadOwn(list: List<Owned>) { _own.value = list }

    private fun keysOf(r: JsonElement?): Keys =
        GrantTokens.keysOf(r).let { if (it.isEmpty()) Keys.None else Keys.Some(it) }

    /** Прочитать сохранённые ключи из [file]. */
    private fun readKept() {
        val f = file ?: return
        if (!f.isFile) return
        runCatching {
            // A file that is not an object returns from readKept and leaves the keys Unknown.
            val o = HJson.parseToJsonElement(f.readText()).getObj() ?: return
            keys = keysOf(o["response"])
            // With no stored time the value is 0, so the kept keys count as stale and the first
            // keys() call fetches again.
            fetchedAt = o["fetchedAt"].getLong() ?: 0
        }.onFailure { AppLog.w(TAG, "the kept grant keys were not read", it) }
    }

    private fun writeKept(r: JsonElement?) {
        val f = file ?: return
        runCatching {
            f.parentFile?.mkdirs()
            f.writeText(
                JsonObject(
                    mapOf(
                        "fetchedAt" to JsonPrimitive(fetchedAt),
                        "response" to (r ?: JsonArray(emptyList())),
                    ),
                ).toString(),
            )
        }.onFailure { AppLog.w(TAG, "the grant keys were not kept", it) }
    }
}
