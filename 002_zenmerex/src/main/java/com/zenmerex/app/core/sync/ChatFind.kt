package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.search.ChatSearch
import com.zenmerex.app.core.search.SearchWords
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** Поиск по истории чата: читает сообщения страницами, от свежих к старым,
 * и копит найденное в [state]. */
class ChatFind(
    private val scope: CoroutineScope,
    private val shown: (List<ChatItem>) -> List<ChatItem> = { it },
    private val source: Source,
) : ChatSearch {

    /** Слой данных: [page] отдаёт до [limit] строк старее [before]
     * (null — с самых свежих). */
    fun interface Source {
        suspend fun page(before: Long?, limit: Int): Page
    }

    /** [rows] — сырые строки. [hasMore] — есть ли ещё более старые. */
    class Page(val rows: List<RawMessage>, val hasMore: Boolean)

    private val _state = MutableStateFlow(ChatSearch.State())
    override val state: StateFlow<ChatSearch.State> = _state

    private var job: Job? = null
    /** Сколько найденных нужно набрать; растёт на «Ещё». */
    private var want = PAGE
    /** Курсор: искать СТРОГО ниже (старее). null = с самого свежего. */
    private var before: Long? = null
    /** Токены текущего запроса. */
    private var terms: List<SearchWords.Term> = emptyList()
    /** Budget этой сессии: просмотрено БД-сообщений (для паузы). */
    private var read = 0

    /** «Ещё»: поднимает [want] и, если чтение стоит, продолжает его. */
    override fun more(): Unit = synchronized(lock) {
        val s = _state.value
        if (s.done || s.error != null) return
        // [want] rises only when fewer than PAGE / 2 hits remain to gather. With hits 30 and want
        // 40, 40 <= 50 gives want 70. With hits 0 and want 40, it stays 40.
        if (want <= s.hits.size + PAGE / 2) want = s.hits.size + PAGE
        // A paused search is not restarted here; only [goOn] clears the pause.
        if (job?.isActive != true && !s.paused) start(delayMs = 0)
    }

    /** Осознанное продолжение после budget-паузы. */
    override fun goOn(): Unit = synchronized(lock) {
        if (_state.value.done) return
        job?.cancel()
        // [read] starts over, so the next pause comes after another [BUDGET] rows.
        read = 0
        if (want <= _state.value.hits.size) want = _state.value.hits.size + PAGE
        _state.update { it.copy(loading = true, error = null, paused = false) }
        start(delayMs = 0)
    }

    override fun query(q: String) = synchronized(lock) { queryLocked(q) }

    private fun queryLocked(q: String) {
        // [job] is null only before the first query or after [close], so the same text restarts
        // the search after [close].
        if (q == _state.value.query && job != null) return // ничего не поменялось
        job?.cancel()
        want = PAGE
        before = null
        read = 0
        terms = SearchWords.terms(q)
        // The state is replaced whole, which drops the old hits, done, paused and error.
        _state.value = ChatSearch.State(query = q, loading = true)
        // Пустой запрос — первая пачка сразу (старт поиска по чату); иначе
        // даём человеку дописать, не hammering диск на каждую букву.
        start(delayMs = if (q.isBlank()) 0 else TYPING_MS)
    }

    override fun retry() = synchronized(lock) {
        if (!_state.value.done) {
            job?.cancel()
            _state.update { it.copy(loading = true, error = null) }
            start(delayMs = 0)
        }
    }

    override fun close() = synchronized(lock) {
        job?.cancel()
        job = null
    }

    private val lock = Any()

    private fun start(delayMs: Long) {
        val q = _state.value.query
        job = scope.launch(Dispatchers.Default) {
            // The delay is cancellable, so the next keystroke cancels this job before any disk
            // read.
            if (delayMs > 0) delay(delayMs)
            run(q)
        }
    }

    /** Читает страницами, пока не наберётся [want] найденных, БД не кончится
     * или не исчерпан [BUDGET]. Сравнение q после каждого шага: устаревшая
     * корутина тихо уходит. */
    private suspend fun run(q: String) {
        _state.update { if (it.query == q) it.copy(loading = true, error = null) else it }
        while (true) {
            // Одно синхронизированное решение перед каждым чтением диска:
            // close, смена запроса и пауза не могут пересечься с продолжением.
            val from: Long?
            val enough: Boolean
            synchronized(lock) {
                val s = _state.value
                if (s.query != q) return
                // The budget pauses only while more hits are still wanted. A finished or satisfied
                // search ends normally even past [BUDGET].
                if (!s.done && s.hits.size < want && read >= BUDGET) {
                    _state.update { it.copy(loading = false, paused = true) }
                    return
                }
                from = before
                // A search that is done ends here even with fewer hits than [want].
                enough = s.hits.size >= want || s.done
            }
            if (enough) {
                _state.update { if (it.query == q) it.copy(loading = false) else it }
                return
            }
            val page = try {
                source.page(from, READ)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update {
                    if (it.query != q) it
                    else it.copy(
                        loading = false,
                        error = ErrorText.of(e, "не удалось прочитать ранние сообщения"),
                    )
                }
                return
            }
            // Only rows strictly below the cursor count, so a page that repeats the boundary row
            // adds nothing to [read] or to the hits.
            val rows = page.rows.filter { (from == null || it.seq < from) }
            val found = hits(rows)
            val doneNow =
                synchronized(lock) {
                    // The query changed while the page was being read, so the cursor, [read] and
                    // state are left untouched and the loop exits.
                    if (_state.value.query != q) return@synchronized false
                    val oldest = rows.minByOrNull { it.seq }
                    before = oldest?.seq ?: from
                    read += rows.size
                    // An empty page also ends the search, because the cursor would stay at [from]
                    // and the same read would repeat forever.
                    val end = !page.hasMore || oldest == null
                    _state.update { s ->
                        val taken = s.hits.mapTo(HashSet()) { it.key }
                        s.copy(
                            hits = s.hits + found.filter { taken.add(it.key) },
                            done = end,
                            reachedAt = if (oldest != null && oldest.createdAt > 0) oldest.createdAt else s.reachedAt,
                        )
                    }
                    true
                }
            if (!doneNow) return
        }
    }

    /** Найденное среди [rows] после нормализации и фильтра [shown]. */
    private fun hits(rows: List<RawMessage>): List<ChatSearch.Hit> {
        if (rows.isEmpty()) return emptyList()
        val t = terms
        val seqByKey = rows.associate { it.id to it.seq } // id сообщения → seq
        return shown(ChatNormalizer.normalize(rows))
            .mapNotNull { item ->
                // Ищем в тексте пользователя (кроме сообщений с состоянием)
                // и в тексте агента (только при непустом запросе).
                val (id, mine, text, at) = when (item) {
                    is ChatItem.User ->
                        if (item.state != null) return@mapNotNull null
                        else Quad(
                            item.key,
                            item.from == null,
                            item.text.ifBlank { item.attachments.joinToString { it.name } },
                            item.createdAt,
                        )
                    is ChatItem.AgentText ->
                        if (t.isEmpty()) return@mapNotNull null
                        else Quad(item.rowId ?: item.key, false, item.text, item.createdAt)
                    else -> return@mapNotNull null
                }
                // An item whose id has no row in this page falls back to its own seq. Without any
                // seq it is dropped.
                val seq = seqByKey[id]
                    ?: (item as? ChatItem.User)?.seq
                    ?: (item as? ChatItem.AgentText)?.seq
                    ?: return@mapNotNull null
                if (text.isBlank()) return@mapNotNull null
                // With no terms every non-blank user message is a hit with no marks.
                val marks = if (t.isEmpty()) emptyList() else found(text, t) ?: return@mapNotNull null
                val user = item as? ChatItem.User
                ChatSearch.Hit(
                    id = id, seq = seq, mine = mine, createdAt = at,
                    snippet = SearchWords.snippet(text, marks),
                    bubbleKey = item.key,
                    localId = user?.localId,
                    senderSessionId = user?.from?.sessionId,
                    senderName = user?.from?.name,
                )
            }
            // Свежие наверху.
            .sortedByDescending { it.seq }
    }

    /** [found]: null, если НЕ все токены встречаются в тексте, иначе промежутки
     * совпавших слов для подсветки. Читает [text] посимвольно, без regex. */
    companion object {
        fun found(text: String, terms: List<SearchWords.Term>): List<IntRange>? {
            val hit = BooleanArray(terms.size)
            val marks = ArrayList<IntRange>()
            var i = 0
            val n = text.length
            while (i < n) {
                if (!SearchWords.isWordChar(text[i])) { i++; continue }
                val start = i
                while (i < n && SearchWords.isWordChar(text[i])) i++
                val w = buildString(i - start) {
                    for (k in start until i) append(SearchWords.fold(text[k]))
                }
                var any = false
                for (j in terms.indices) {
                    // One word may satisfy several terms. Its range is still added only once.
                    if (terms[j].matches(w)) { hit[j] = true; any = true }
                }
                if (any) marks.add(start until i)
            }
            // With no terms, `all` over an empty array is true and the result is an empty list,
            // not null.
            return if (hit.all { it }) marks else null
        }

        /** PAGE — прирост [want], READ — строк за одно чтение. */
        const val PAGE = 40
        const val READ = 300
        /** Debounce набора. */
        const val TYPING_MS = 250L
        /** Сообщений до паузы; дальше — пауза до [goOn]. */
        const val BUDGET = 6_000
    }

    private data class Quad(val id: String, val mine: Boolean, val text: String, val at: Long)
}
