package com.zenmerex.app.ui.shell

import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.model.AttachmentRef
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.model.ForwardedMessage
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.ui.chat.AttachmentDraft
import com.zenmerex.app.ui.chat.AttachmentSource
import com.zenmerex.app.ui.chat.ForwardOutcome
import com.zenmerex.app.ui.chat.spoolFile
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * An incoming share held until the user sends it to one or more chats. Its private copies belong
 * to the first account that claims it; no other account can claim or reuse them.
 */
class IncomingShare(
  val id: String,
  val text: String,
  internal val sources: List<AttachmentSource>,
) {
  sealed interface State {
    data object Preparing : State

    data class Ready(val files: List<AttachmentDraft>) : State

    data class Failed(val message: String) : State
  }

  private val mutex = Mutex()

  /** Guards [targetLocks] and [outcomes]. */
  private val sends = Mutex()
  private val targetLocks = LinkedHashMap<String, Mutex>()
  /** Private copies of [sources], filled in order by [prepare]. */
  internal val copied = ArrayList<AttachmentDraft>()
  private val outcomes = LinkedHashMap<String, ForwardOutcome>()
  /** Copies prepared ahead for further targets; close() deletes any that were not taken. */
  private val preparedCopies = ArrayList<List<AttachmentDraft>>()
  private var closed = false
  /** Owner fixed by the first account that claims this share. */
  private var account: String? = null
  private val _state = MutableStateFlow<State>(State.Preparing)
  val state: StateFlow<State> = _state

  fun preview(): ForwardRef {
    // Before Ready, the preview has no attachments.
    val files = (_state.value as? State.Ready)?.files.orEmpty()
    return ForwardRef(
      null,
      "",
      listOf(
        ForwardedMessage(
          "",
          "",
          true,
          attachments = files.map { AttachmentRef(it.name, null, it.mimeType, it.sizeBytes, it.file.path) },
        ),
      ),
    )
  }

  /**
   * Binds the share to the first account that claims it. Returns false for any other account or
   * once the share is closed.
   */
  fun claim(accountId: String): Boolean {
    // The first caller becomes owner even after close, but then gets false.
    if (account == null) account = accountId
    return account == accountId && !closed
  }

  /** Copies the sources into [spool]; a retry after a failure resumes after the already copied ones. */
  suspend fun prepare(spool: File) = mutex.withLock {
    // Once Ready or closed, the share is never copied again.
    if (closed || _state.value is State.Ready) return@withLock
    _state.value = State.Preparing
    try {
      withContext(Dispatchers.IO) {
        // Copying resumes after the already copied count, and each source is released right after
        // its copy, so a retry never reads a released source.
        sources.drop(copied.size).forEach { source ->
          copied += source.copyInto(spool)
          source.release()
        }
      }
      _state.value = State.Ready(copied.toList())
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      _state.value = State.Failed(ErrorText.of(e))
    }
  }

  /** Deterministic for one account, share, and target. */
  fun deliveryId(accountId: String, target: String): String {
    // Each part is prefixed with its length, so ("ab","c") and ("a","bc") frame differently. For
    // example, account "a", share "bc" and target "d" give "1:a2:bc1:d".
    val framed = listOf(accountId, id, target).joinToString("") { "${it.length}:$it" }
    // The same inputs always give the same id, which is 32 characters of the URL-safe Base64 of
    // the digest.
    return "share-" + B64.encUrl(Crypto.sha256(framed.encodeToByteArray())).take(32)
  }

  /**
   * Sends to [target] one at a time and replays the stored result on later calls. Retryable
   * failures are not stored, so a later call sends again.
   */
  suspend fun sendOnce(target: String, send: suspend () -> ForwardOutcome): ForwardOutcome {
    // Locks are kept per target, so different targets send concurrently while sends to the same
    // target wait on each other.
    val targetLock = sends.withLock { targetLocks.getOrPut(target) { Mutex() } }
    return targetLock.withLock {
      // A stored outcome returns without calling send again, so a later caller never sends twice.
      sends.withLock { outcomes[target] }?.let { return it }
      send().also { outcome ->
        if (outcome.ok || !outcome.again) sends.withLock { outcomes[target] = outcome }
      }
    }
  }

  /**
   * Makes a fresh copy of every prepared file in [spool], each with a new random id. Copies made
   * so far are deleted if any step fails.
   */
  suspend fun copiesFor(accountId: String, spool: File): List<AttachmentDraft> =
    mutex.withLock {
      check(claim(accountId) && _state.value is State.Ready) {
        "Вложение ещё не готово или аккаунт изменился"
      }
      val out = ArrayList<AttachmentDraft>()
      try {
        withContext(Dispatchers.IO) {
          copied.forEach { source ->
            val (target, name) = spoolFile(spool, source.name, source.mimeType)
            try {
              source.file.copyTo(target, overwrite = true)
            } catch (e: Exception) {
              target.delete(); throw e
            }
            out += source.copy(id = UUID.randomUUID().toString(), file = target, name = name)
          }
        }
        out.toList()
      } catch (e: Exception) {
        // NonCancellable lets the partial copies be deleted even when the caller was cancelled.
        withContext(NonCancellable + Dispatchers.IO) { out.forEach { it.file.delete() } }
        throw e
      }
    }

  /**
   * Prepares up to [count] sets of copies for [takePreparedCopies] and deletes any sets beyond
   * [count].
   */
  suspend fun prepareCopies(accountId: String, count: Int, spool: File) {
    require(count >= 0)
    check(claim(accountId) && _state.value is State.Ready) {
      "Аккаунт изменился или вложение ещё не готово"
    }
    // The monitor guards preparedCopies and closed. copiesFor suspends, so it runs outside the
    // monitor.
    while (synchronized(this) { preparedCopies.size } < count) {
      val files = (_state.value as State.Ready).files
      // With no files nothing is prepared, and takePreparedCopies returns an empty list instead.
      if (files.isEmpty()) break
      val prepared = copiesFor(accountId, spool)
      val kept = synchronized(this) {
        // close() may have run during copiesFor, so the new set is deleted instead of kept.
        if (closed) false else { preparedCopies += prepared; true }
      }
      if (!kept) {
        withContext(NonCancellable + Dispatchers.IO) { prepared.forEach { it.file.delete() } }
        throw IllegalStateException("Вложение уже закрыто")
      }
    }
    val vanished = synchronized(this) {
      val out = ArrayList<AttachmentDraft>()
      // Surplus sets are removed from the end, so the oldest sets stay.
      while (preparedCopies.size > count) out += preparedCopies.removeAt(preparedCopies.lastIndex)
      out
    }
    withContext(NonCancellable + Dispatchers.IO) { vanished.forEach { it.file.delete() } }
  }

  fun takePreparedCopies(accountId: String): List<AttachmentDraft> = synchronized(this) {
    check(claim(accountId) && _state.value is State.Ready) {
      "Вложение ещё не готово или аккаунт изменился"
    }
    if ((_state.value as State.Ready).files.isEmpty()) return@synchronized emptyList()
    check(preparedCopies.isNotEmpty()) { "Дождитесь подготовки вложений" }
    // Sets are handed out oldest first.
    preparedCopies.removeAt(0)
  }

  /** Deletes the copies and any prepared copies, then releases the sources. */
  suspend fun close() = mutex.withLock {
    val prepared = synchronized(this) {
      closed = true
      // The list is cleared under the monitor, so takePreparedCopies cannot return a set that is
      // being deleted.
      preparedCopies.flatten().also { preparedCopies.clear() }
    }
    withContext(NonCancellable + Dispatchers.IO) {
      prepared.forEach { it.file.delete() }
      copied.forEach { it.file.delete() }
      copied.clear()
      sources.forEach { it.release() }
    }
  }
}
