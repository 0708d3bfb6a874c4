package com.zenmerex.app.core.sync

import com.zenmerex.app.core.net.ErrorText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex

/**
 * The archived-chat section of the history sheet. Each page comes from the cursor-paginated
 * [HappierClient.loadArchivedPage].
 *
 * This holds the opaque `nextCursor` privately and advances it as more pages are loaded. A single
 * [Mutex] guards the read-modify-write so two overlapping [loadMore] calls can't tear the cursor.
 */
class ArchivedChats(private val client: HappierClient) {

  data class State(
    val started: Boolean = false,
    val loading: Boolean = false,
    val hasMore: Boolean = true,
    /** Message from [ErrorText] for the last failed load. */
    val error: String? = null,
  )

  private val lock = Mutex()
  private var cursor: String? = null
  private val _state = MutableStateFlow(State())
  val state: StateFlow<State> = _state

  /**
   * Load the next page of [PAGE] entries. The [Mutex] + `hasMore` gate make a second call arriving
   * mid-load a no-op.
   */
  suspend fun loadMore() {
    // tryLock returns false rather than waiting, so a call made while another load is running
    // returns at once.
    if (!_state.value.hasMore || !lock.tryLock()) return
    try {
      _state.update { it.copy(started = true, loading = true, error = null) }
      val page = client.loadArchivedPage(cursor, PAGE)
      cursor = page.nextCursor
      _state.update {
        // A null cursor would restart from the first page, so paging also stops when the server
        // reports more but sends no cursor.
        State(started = true, loading = false, hasMore = page.hasNext && page.nextCursor != null)
      }
    } catch (e: CancellationException) {
      // Rethrown so cancellation still propagates.
      _state.update { it.copy(loading = false) }
      throw e
    } catch (e: Exception) {
      // The cursor and hasMore stay unchanged, so the next loadMore retries the same page.
      _state.update { it.copy(started = true, loading = false, error = ErrorText.of(e)) }
    } finally {
      lock.unlock()
    }
  }

  /** Drop the cursor and state so the next load starts again from the first page. */
  fun reset() {
    cursor = null
    _state.value = State()
  }

  companion object {
    const val PAGE = 50
  }
}
