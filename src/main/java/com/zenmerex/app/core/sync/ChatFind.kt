package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.search.ChatSearch
import com.zenmerex.app.core.search.SearchWords

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Поиск по истории чата. История читается пачками, от новых сообщений к старым, а не
 * сразу вся: редкое слово не должно заставлять чат молоть всю историю ради одного
 * совпадения. Либо найдено всё, либо проверено сколько вышло и сказано это вслух
 * ([State.paused], [State.reachedAt]).
 *
 * Не дёргаем сервер на каждую букву, пока печатают, и не тащим всю историю подряд:
 * после [BUDGET] прочитанных сообщений поиск встаёт на паузу, дальше только по кнопке.
 *
 * История берётся через [Source]. Разбор слов и вырезка вокруг совпадения живут в
 * SearchWords.
 */
class ChatFind(
    private val scope: CoroutineScope,
    // Через что пропускать нормализованные элементы перед поиском; по умолчанию
    // без изменений.
    private val shown: (List<com.zenmerex.app.core.model.ChatItem>) -> List<com.zenmerex.app.core.model.ChatItem> = { it },
    private val source: Source,
) : ChatSearch {
    /** Откуда брать куски истории, от новых к старым, по странице за раз. */
    interface Source {
        /** Дай не больше [limit] сообщений раньше [before] (null значит с самого
         *  нового конца). [Page.hasMore] значит есть ещё старше. */
        suspend fun page(before: Long?, limit: Int): Page
    }

    /** Одно найденное сообщение и то, что видит экран поиска: общие для поиска по чатам. */
    typealias Hit = ChatSearch.Hit
    typealias State = ChatSearch.State

    /** Кусок истории, который отдаёт [Source]. */
    class Page(val rows: List<RawMessage>, val hasMore: Boolean)

    private val _state = MutableStateFlow(State())
    override val state: StateFlow<State> = _state

    private var job: Job? = null
    private var want = PAGE
    private var before: Long? = null
    private var terms: List<SearchWords.Term> = emptyList()
    /** Сколько сообщений прочитано с последнего запроса или [goOn]; сверяется с
     *  [BUDGET]. */
    private var read = 0
    /** Общий монитор для курсора и состояния: их трогают и вызовы с экрана, и
     *  корутина поиска. */
    private val lock = Any()

    /** Новый запрос: отменяем прежний поиск и начинаем с самого нового конца
     *  истории. Пока печатают, ждём [TYPING_MS]. */
    override fun query(q: String) {
        synchronized(lock) {
            queryLocked(q)
        }
    }

    private fun queryLocked(q: String) {
        val norm = q
        // Repeating the same text does not restart the search, as long as a job has been started
        // and not cleared by close.
        if (norm == _state.value.query && job != null) return
        job?.cancel()
        want = PAGE
        before = null
        read = 0
        terms = SearchWords.terms(norm)
        _state.value = State(query = norm, running = true)
        // A blank query has no terms and matches every user message, so it starts without the
        // typing delay.
        start(delayMs = if (norm.isBlank()) 0 else TYPING_MS)
    }

    /** Поднимаем потолок совпадений и, если поиск стоит и не на паузе, читаем дальше
     *  с того же места. */
    override fun more() {
        synchronized(lock) {
            val s = _state.value
            if (s.done || s.error != null) return@synchronized
            // The ceiling rises only when hits are within half a page of it. For example, with 30
            // hits and want 40, 40 <= 50 gives want 70. With 10 hits, want stays 40.
            if (want <= s.hits.size + PAGE / 2) want = s.hits.size + PAGE
            if (job?.isActive == true) return@synchronized
            // На паузе только поднимаем потолок; продолжает поиск [goOn].
            if (s.paused) return@synchronized
            start(0)
        }
    }

    /** Повтор с того места, где упало. */
    override fun retry() {
        synchronized(lock) {
            if (_state.value.done) return@synchronized
            job?.cancel()
            _state.update { it.copy(running = true, error = null) }
            start(0)
        }
    }

    /** Продолжить после паузы: сбрасываем счётчик прочитанного и читаем дальше с
     *  того же места. */
    override fun goOn() {
        synchronized(lock) {
            if (_state.value.done) return@synchronized
            job?.cancel()
            read = 0
            // The ceiling rises only if it has already been reached, so resuming always aims for
            // at least one more page of hits.
            if (want <= _state.value.hits.size) want = _state.value.hits.size + PAGE
            _state.update { it.copy(running = true, error = null, paused = false) }
            start(0)
        }
    }

    override fun close() {
        synchronized(lock) {
            job?.cancel()
            job = null
        }
    }

    private fun start(delayMs: Long) {
        // The query is captured when the job starts, and run exits as soon as the state shows a
        // different one.
        val my = _state.value.query
        // The previous job is not cancelled here. Every caller either cancels it first or returns
        // while it is active, and every caller holds lock.
        job = scope.launch(Dispatchers.Default) {
            if (delayMs > 0) kotlinx.coroutines.delay(delayMs)
            run(my)
        }
    }

    /** Читает страницы, пока не хватит совпадений, не кончится история или бюджет. */
    internal suspend fun run(my: String) {
        _state.update { if (it.query == my) it.copy(running = true, error = null) else it }
        while (true) {
            val from: Long?
            synchronized(lock) {
                val s = _state.value
                // Запрос сменился, этот поиск больше не нужен.
                if (s.query != my) return
                // Бюджет исчерпан, а совпадений мало: пауза до решения пользователя.
                if (!s.done && s.hits.size < want && read >= BUDGET) {
                    _state.update { it.copy(running = false, paused = true) }
                    return
                }
                from = before
                // Хватит: совпадений достаточно или история кончилась.
                if (s.hits.size >= want || s.done) {
                    _state.update { if (it.query == my) it.copy(running = false) else it }
                    return
                }
            }
            val page = try {
                source.page(from, READ)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Показываем ошибку, уже найденное не трогаем.
                _state.update {
                    if (it.query == my) {
                        it.copy(running = false, error = ErrorText.of(e, "не удалось прочитать ранние сообщения"))
                    } else {
                        it
                    }
                }
                return
            }

            // Отбрасываем то, что не старше курсора.
            val rows = page.rows.filter { from == null || it.seq < from }
            // Matching runs outside lock. If the query changed in the meantime, the check below
            // discards the result.
            val found = hits(rows)

            synchronized(lock) {
                // Запрос сменился, пока ждали страницу.
                if (_state.value.query != my) return
                val oldest = rows.minByOrNull { it.seq }
                // With no rows left after the filter the cursor stays at from, and end below
                // becomes true, so the loop stops instead of asking for the same page again.
                before = oldest?.seq ?: from
                // Only rows newer-filtered against the cursor count toward BUDGET.
                read += rows.size

                // Старше ничего нет.
                val end = !page.hasMore || oldest == null

                _state.update { s ->
                    // Без повторов по ключу пузыря, в том числе внутри новой пачки.
                    val have = s.hits.mapTo(HashSet()) { it.key }
                    // HashSet.add returns false on a repeated key, so this drops repeats already
                    // shown and repeats inside the new batch.
                    val added = found.filter { have.add(it.key) }
                    // A createdAt of zero or less counts as unknown, and the previous reachedAt is
                    // kept.
                    val reached = oldest?.takeIf { it.createdAt > 0 }?.createdAt ?: s.reachedAt
                    s.copy(hits = s.hits + added, done = end, reachedAt = reached)
                }
            }
        }
    }


    /** Совпадения среди [rows]. Без слов поиска годится любое сообщение пользователя,
     *  ответы агента тогда не берём. */
    private fun hits(rows: List<RawMessage>): List<Hit> {
        if (rows.isEmpty()) return emptyList()
        val t = terms
        // An item whose id is not a row id falls back to the item's own seq below.
        val meta = rows.associate { it.id to it.seq }
        return shown(ChatNormalizer.normalize(rows))
            .mapNotNull { item ->
                val (id, mine, text, at) = when (item) {
                    is com.zenmerex.app.core.model.ChatItem.User -> {
                        // User items that carry a state are skipped.
                        if (item.state != null) return@mapNotNull null
                        Quad(
                            item.key,
                            item.from == null,
                            item.text.ifBlank { item.attachments.joinToString { it.name } },
                            item.createdAt,
                        )
                    }
                    is com.zenmerex.app.core.model.ChatItem.AgentText -> {
                        // Without search terms, only the user's own messages are listed.
                        if (t.isEmpty()) return@mapNotNull null
                        Quad(item.rowId ?: item.key, false, item.text, item.createdAt)
                    }
                    else -> return@mapNotNull null
                }
                // Без seq на сообщение не сослаться.
                val seq = meta[id]
                    ?: (item as? com.zenmerex.app.core.model.ChatItem.User)?.seq
                    ?: (item as? com.zenmerex.app.core.model.ChatItem.AgentText)?.seq
                    ?: return@mapNotNull null
                if (text.isBlank()) return@mapNotNull null

                val snippet = when {
                    t.isEmpty() -> SearchWords.snippet(text, emptyList())
                    else -> found(text, t)?.let { SearchWords.snippet(text, it) }
                        ?: return@mapNotNull null
                }
                val user = item as? com.zenmerex.app.core.model.ChatItem.User
                Hit(id, seq, mine, at, snippet, item.key, user?.localId, user?.from?.sessionId, user?.from?.name)
            }
            // Новые сверху.
            .sortedByDescending { it.seq }
    }

    private data class Quad(
        val id: String,
        val mine: Boolean,
        val text: String,
        val at: Long,
    )

    companion object {
        /** Пауза перед поиском, пока печатают, мс. */
        const val TYPING_MS = 250L
        /** Сколько сообщений читаем за запрос, прежде чем встать на паузу. */
        const val BUDGET = 6_000
        /** Сколько сообщений просим у [Source] за раз. */
        const val READ = 300
        /** На сколько совпадений поднимаем потолок за раз. */
        const val PAGE = 40

        /** Отрезки слов [text], совпавших с [terms]; null, если хоть одно слово
         *  поиска не нашлось. */
        fun found(text: String, terms: List<SearchWords.Term>): List<IntRange>? {
            // Every term must match at least one word. A single word may satisfy several terms.
            val hit = BooleanArray(terms.size)
            val marks = ArrayList<IntRange>()
            var i = 0
            val n = text.length
            while (i < n) {
                if (!SearchWords.isWordChar(text[i])) {
                    i++
                    continue
                }
                val start = i
                while (i < n && SearchWords.isWordChar(text[i])) i++
                val sb = StringBuilder(i - start)
                // Folding is done one char at a time, so the ranges still index the original text.
                // For example, if "hello" matches in "Hello, world", the mark is 0..4.
                for (k in start until i) sb.append(SearchWords.fold(text[k]))
                val w = sb.toString()
                var any = false
                for (j in 0 until terms.size) {
                    if (terms[j].matches(w)) {
                        hit[j] = true
                        any = true
                    }
                }
                if (any) marks.add(start until i)
            }
            // With no terms this returns an empty list, not null.
            return if (hit.all { it }) marks else null
        }
    }
}
