/*
 * Searches one chat and publishes the hits through a state flow. Calls to query, more and retry
 * cancel the current job and start a new coroutine under the lock, so only one search runs at a
 * time. Each run prepares the search and repeats it on every index version. At the same time, a
 * child coroutine reads the chat's older messages. Results for a query that has since changed are
 * dropped.
 */
package com.zenmerex.app.core.people

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.search.ChatSearch
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * [ChatSearch] внутри одного чата: поиск через [PeopleSearch] с фильтром по [chat].
 * Пока дочитываются старые сообщения, результат обновляется при каждой новой версии индекса.
 */
class PeopleChatSearch(
  private val search: PeopleSearch,
  private val chat: String,
  private val scope: CoroutineScope,
) : ChatSearch {

  /**
   * Hits, running, done and error for the current query.
   */
  private val _state = MutableStateFlow(ChatSearch.State())
  override val state: StateFlow<ChatSearch.State> = _state

  private val lock = Any()
  private var job: Job? = null
  /**
   * The number of hits to request. It grows by PAGE with each accepted more() call and resets when
   * a new query is typed.
   */
  private var limit = PAGE

  /** Запросы короче двух символов не ищутся; остальные ищутся после паузы [TYPING_MS]. */
  override fun query(q: String) {
    synchronized(lock) {
      // After close() the job is null, so the same query starts a new search.
      if (q == _state.value.query && job != null) return
      job?.cancel()
      limit = PAGE
      // For example, " a " trims to length 1. The state becomes done with no hits and no search
      // runs.
      if (q.trim().length < 2) {
        job = null
        _state.value = ChatSearch.State(q, done = true)
        return
      }
      _state.value = ChatSearch.State(q, running = true)
      start(q, TYPING_MS)
    }
  }

  override fun more() {
    synchronized(lock) {
      val s = _state.value
      // The hits are filtered by chat, so a page can come back short. A short page means there is
      // nothing more to load. With 40 hits and a limit of 40, the limit becomes 80 and the search
      // reruns at once.
      if (s.hits.size < limit) return
      limit += PAGE
      job?.cancel()
      start(s.query, 0)
    }
  }

  override fun retry() = synchronized(lock) {
    job?.cancel()
    _state.update { it.copy(running = true, error = null) }
    start(_state.value.query, 0)
  }

  override fun goOn() = retry()

  override fun close() = synchronized(lock) {
    job?.cancel()
    job = null
  }

  private fun start(q: String, delayMs: Long) {
    // Captured so that a later more() call leaves this run's request unchanged.
    val want = limit // лимит на момент запуска
    job = scope.launch(Dispatchers.Default) {
      if (delayMs > 0) delay(delayMs)
      search.prepare()

      // true, пока дочитываются старые сообщения чата
      val reading = MutableStateFlow(true)
      var why: String? = null
      val looking = Mutex()
      // The collector and the reading child both call look(). The mutex keeps their searches and
      // state updates from overlapping.
      suspend fun look() = looking.withLock {
        val more = reading.value
        // Cancellation is rethrown so that cancelling the job stops it instead of showing up as an
        // error.
        val res = runCatching { search.search(q, want, chat) }
          .onFailure { e -> if (e is CancellationException) throw e }
        val r = res.getOrNull()
        _state.update {
          when {
            it.query != q -> it // запрос уже сменился
            // On failure, the previous hits are kept.
            r == null -> it.copy(
              running = more,
              error = why ?: res.exceptionOrNull()?.let { e -> ErrorText.of(e, "поиск не удался") },
            )
            else -> it.copy(
              hits = r.hits.filter { h -> h.chat == chat }
                .map { h -> ChatSearch.Hit(h.id, h.seq, h.mine, h.at, h.snippet, h.id, h.localId, h.fromId, h.fromName) },
              running = more,
              done = !more && !r.more && why == null,
              error = why,
            )
          }
        }
      }

      launch {
        val err = runCatching { search.deepen(chat) }
          .onFailure { if (it is CancellationException) throw it }.exceptionOrNull()
        // The reading error stays null only if deepen succeeds and the progress reports no
        // failure.
        why = err?.let { ErrorText.of(it, "не все старые сообщения прочитались") }
          ?: search.progress.value.failed
        reading.value = false
        look()
      }

      // Каждая новая версия индекса повторяет поиск, не чаще раза в TYPING_MS
      search.version.collect {
        look()
        // The pause after each search limits reruns to one per TYPING_MS.
        delay(TYPING_MS)
      }
    }
  }

  private companion object {
    const val PAGE = 40
    /** Пауза после ввода перед поиском, мс. */
    const val TYPING_MS = 250L
  }
}
