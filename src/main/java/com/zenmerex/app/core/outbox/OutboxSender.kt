package com.zenmerex.app.core.outbox

import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject

class OutboxSender(
    private val scope: CoroutineScope,
    private val persistence: OutboxPersistence,
    /** The delivery action itself. Throw to fail the attempt. */
    private val send: suspend (OutboxItem) -> Unit,
    /**
     * Produces the sealed wire body for items not yet sealed; the sealed body is persisted
     * before the item is sent.
     */
    private val seal: (suspend (OutboxItem) -> JsonObject)? = null,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val backoffMs: (Int) -> Long = SendBackoff::delayMs,
    private val attemptTimeoutMs: Long = 90_000L,
    private val prepare: (suspend (OutboxItem, (OutboxItem) -> Unit) -> OutboxItem)? = null,
) {
    private val _items = MutableStateFlow<List<OutboxItem>>(emptyList())
    val items: StateFlow<List<OutboxItem>> = _items

    // Conflated: several wakes before the loop reads collapse into one, and trySend never
    // suspends.
    internal val wake = Channel<Unit>(Channel.CONFLATED)
    private var worker: Job? = null

    /** Serializes the prerequisite preparation of ALL prepared items, across sessions. */
    private val preparationLock = Mutex()

    fun itemsFor(sessionId: String): Flow<List<OutboxItem>> =
        items.map { list -> list.filter { it.sessionId == sessionId } }

    fun find(localId: String): OutboxItem? = _items.value.firstOrNull { it.localId == localId }

    /** Suspends until the item leaves the outbox (delivered) or is parked failed, or the
     * timeout elapses. */
    suspend fun outcome(localId: String, timeoutMs: Long): Outcome = withTimeoutOrNull(timeoutMs) {
        // A missing item counts as delivered. An id absent at call time therefore reports
        // Delivered at once.
        val terminal = items.map { list -> list.firstOrNull { it.localId == localId } }.first { current ->
            current?.state == OutboxItem.State.Failed || current == null
        }
        if (terminal == null) Outcome.Delivered else Outcome.Failed
    } ?: Outcome.OnItsWay

    enum class Outcome { Delivered, Failed, OnItsWay }

    fun start() {
        // Calling start again is a no-op. Calling start after stop reloads from persistence.
        if (worker != null) return
        // Crash-resume: reload the persisted outbox; anything persisted as Sending was
        // interrupted mid-attempt — re-queue it.
        mutate {
            OutboxCodec.decode(persistence.load()).map { item ->
                if (item.state == OutboxItem.State.Sending) {
                    item.copy(state = OutboxItem.State.Waiting, nextAttemptAt = 0L, preparationStatus = null)
                } else {
                    item
                }
            }
        }
        worker = scope.launch { deliverLoop() }
        wake.trySend(Unit)
    }

    fun stop() {
        worker?.cancel()
        worker = null
    }

    /**
     * Queue (or retry) a send. [draftKeys] clear in the SAME persistence write as the enqueue.
     */
    fun enqueue(item: OutboxItem, draftKeys: List<String> = emptyList()) {
        mutate(draftKeys) { current ->
            val withoutDup = current.filterNot { it.localId == item.localId }
            withoutDup + item.copy(
                state = OutboxItem.State.Waiting,
                attempts = 0,
                nextAttemptAt = 0L,
                error = null,
            )
        }
        wake.trySend(Unit)
    }

    fun retryNow(localId: String) {
        mutate { current ->
            current.map {
                // In-flight items are skipped; the running attempt writes its own result over them
                // later.
                if (it.localId == localId && it.state != OutboxItem.State.Sending) {
                    it.copy(state = OutboxItem.State.Waiting, nextAttemptAt = 0L, error = null)
                } else {
                    it
                }
            }
        }
        wake.trySend(Unit)
    }

    fun withdraw(localId: String): OutboxItem? {
        var removed: OutboxItem? = null
        mutate { current ->
            val target = current.firstOrNull {
                // In-flight items cannot be withdrawn. A null return means the item is unknown or
                // in flight.
                it.localId == localId && it.state != OutboxItem.State.Sending
            }
            removed = target
            if (target == null) current else current.filterNot { it.localId == localId }
        }
        // A withdrawn head frees the next item of its chat.
        wake.trySend(Unit)
        return removed
    }

    fun onConnectivity() {
        mutate { current ->
            current.map { if (it.state == OutboxItem.State.Waiting) it.copy(nextAttemptAt = 0L) else it }
        }
        wake.trySend(Unit)
    }

    /** Drops every item and its owned files. */
    fun clear() = mutate { emptyList() }

    private fun mutate(draftKeys: List<String> = emptyList(), transform: (List<OutboxItem>) -> List<OutboxItem>) {
        // Compute the retired files inside the lock, but DELETE them only after the outbox
        // snapshot is persisted. A failed save never leaves a persisted item pointing
        // at deleted files; a crash between save and delete leaves at worst an orphan file,
        // never a lost upload.
        val retiredFiles = synchronized(this) {
            val before = _items.value
            val updated = transform(before)
            val encoded = OutboxCodec.encode(updated)
            // With draft keys, acceptDraft writes the outbox and clears the drafts in one
            // persistence call.
            if (draftKeys.isEmpty()) persistence.save(encoded) else persistence.acceptDraft(encoded, draftKeys)
            _items.value = updated
            // Single cleanup rule: files owned by items that left the outbox (delivered,
            // withdrawn, cleared). The set difference keeps any still-owned path alive.
            val beforeFiles = before.flatMap { it.ownedFiles }.toSet()
            val afterFiles = updated.flatMap { it.ownedFiles }.toSet()
            beforeFiles - afterFiles
        }
        // Delete failures are swallowed. At worst an orphan file remains.
        retiredFiles.forEach { runCatching { File(it).delete() } }
    }

    private suspend fun deliverLoop() = coroutineScope {
        while (true) {
            val due = nextCandidate()
            if (due == null) {
                // Nothing queued: park until the next wake.
                // No timed polling — an idle outbox costs zero wakeups.
                wake.receive()
                continue
            }
            // Example: nextAttemptAt 10_000 and now 7_000 waits up to 3_000 ms, or less if a wake
            // arrives.
            val wait = due.nextAttemptAt - now()
            if (wait > 0) {
                withTimeoutOrNull(wait) { wake.receive() } // backoff elapsed OR a wake arrives
                continue
            }
            // Launch UNDISPATCHED so the item is marked Sending before the loop looks for
            // the next candidate.
            launch(start = CoroutineStart.UNDISPATCHED) { attempt(due) }
        }
    }

    /** Per session only the oldest item is a candidate, and only while Waiting; the earliest due goes first. */
    private fun nextCandidate(): OutboxItem? = _items.value
        .groupBy { it.sessionId }
        .mapNotNull { (_, sessionItems) ->
            val head = sessionItems.minByOrNull { it.createdAt }
            // A head that is Sending or Failed yields no candidate, so it blocks every later item
            // of its session. A Failed head blocks until it is retried or withdrawn.
            head?.takeIf { it.state == OutboxItem.State.Waiting }
        }
        .minByOrNull { it.nextAttemptAt }

    /** Runs one delivery attempt for [item] and records its result. */
    internal suspend fun attempt(item: OutboxItem) {
        // Marking the item Sending first removes its session from nextCandidate, so each session
        // has at most one attempt in flight.
        mutate { current ->
            current.map { if (it.localId == item.localId) it.copy(state = OutboxItem.State.Sending) else it }
        }
        var workItem = item
        // TimeoutCancellationException is a CancellationException, so its catch must come first.
        // An attempt timeout then counts as a failed attempt, while any other cancellation (such
        // as stop) propagates and ends the attempt.
        val failure: Throwable? = try {
            if (item.preparation != null) {
                // Prerequisite preparation (attachment upload) runs under one sender-wide lock —
                // one item at a time, across all sessions. Its results persist via the
                // checkpoint INSIDE the lock, before the send window below.
                preparationLock.withLock {
                    val prepare = prepare
                        ?: error("Отправка вложений пока недоступна")
                    // Re-reads the stored item so a retry resumes from results an earlier attempt
                    // already checkpointed.
                    val fresh = find(item.localId) ?: item
                    val checkpoint: (OutboxItem) -> Unit = { saved ->
                        mutate { current ->
                            current.map {
                                if (it.localId == item.localId) {
                                    saved.copy(state = OutboxItem.State.Sending, error = null)
                                } else {
                                    it
                                }
                            }
                        }
                    }
                    workItem = prepare(fresh, checkpoint)
                    // The item must come back fully prepared. The check throws inside the try, so
                    // it becomes a failed attempt.
                    check(workItem.preparation == null) { "Вложения ещё не подготовлены" }
                    // Records the fully-prepared item durably before anything touches the wire.
                    checkpoint(workItem)
                }
            }
            withTimeout(attemptTimeoutMs) {
                // An item already sealed skips sealing, so every retry sends the same sealed body.
                if (seal != null && workItem.sealed == null) {
                    val body = seal(workItem)
                    // The sealed body is persisted BEFORE sending, so a retry resends the
                    // same sealed content.
                    mutate { current ->
                        current.map {
                            if (it.localId == item.localId) it.copy(sealed = body) else it
                        }
                    }
                    workItem = workItem.copy(sealed = body)
                }
                send(workItem)
            }
            null
        } catch (e: TimeoutCancellationException) {
            e
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            e
        }

        if (failure == null) {
            // Delivered: the item leaves the outbox. A failed attempt stays below.
            mutate { current -> current.filterNot { it.localId == item.localId } }
            return
        }
        // The count comes from the item as passed in. Example: attempts 2 gives 3, and a transient
        // failure waits backoffMs(3) from now.
        val nextAttempts = item.attempts + 1
        mutate { current ->
            current.map {
                if (it.localId != item.localId) it
                else when (SendErrors.classify(failure)) {
                    SendFailure.Transient -> it.copy(
                        state = OutboxItem.State.Waiting,
                        attempts = nextAttempts,
                        nextAttemptAt = now() + backoffMs(nextAttempts),
                        error = SendErrors.describe(failure),
                    )
                    // Failed is terminal: it is never retried automatically, and outcome reports
                    // it as Failed.
                    SendFailure.Permanent -> it.copy(
                        state = OutboxItem.State.Failed,
                        attempts = nextAttempts,
                        error = SendErrors.describe(failure),
                    )
                }
            }
        }
    }
}
