/*
 * Queues outgoing personal-chat rows (text, attachments, voice and forwards) and sends them
 * through the functions in Io. Each session has one worker coroutine, which always takes that
 * session's first row that is neither permanent nor paused. Every queue change goes through
 * change(): it publishes the new list on queue and hands a snapshot to a conflated channel, which
 * a disk coroutine writes through Keep. A temporary failure stops the worker and schedules a timed
 * retry, while a permanent failure marks the row and lets the worker move on. Forwards become rows
 * sharing a batch id, and the batch's Deferred completes once none of its rows is still pending.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.net.ConnState
import com.zenmerex.app.core.model.AttachmentRef
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.model.Forwards
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.outbox.SendBackoff
import com.zenmerex.app.core.outbox.SendErrors
import com.zenmerex.app.core.outbox.SendFailure
import com.zenmerex.app.core.people.PeopleFileLinks
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.people.PeopleForwards
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.AttachmentDraft
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.serialization.json.JsonElement
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Исходящая очередь личной переписки: текст, вложения, голос и пересылки.
 * Каждая сессия обрабатывается своим рабочим, строки уходят по порядку.
 */
class PeopleOutbox(
    private val scope: CoroutineScope,
    private val io: Io,
    private val keep: Keep? = null,
    private val backoffMs: (Int) -> Long = SendBackoff::delayMs,
    relayUp: Flow<Boolean>? = null,
    /** Где идёт запись очереди на диск. */
    private val disk: CoroutineDispatcher = Dispatchers.IO,
    private val now: () -> Long = System::currentTimeMillis,
) {

    /**
     * One queued message row. A failed row that is not permanent is a temporary error and holds
     * back later rows of its session. Permanent rows are skipped by the worker and stay queued
     * until dropped. Stopped rows are not retried by timers or connectivity, only by retry,
     * retryOne or resumeOne.
     */
    data class Outgoing(
        val sessionId: String,
        val localId: String,
        val text: String,
        val failed: Boolean = false,
        /** Сервис отказал насовсем — повтор ничего не изменит. */
        val permanent: Boolean = false,
        val replyTo: ReplyRef? = null,
        val drafts: List<AttachmentDraft> = emptyList(),
        val voice: VoiceClip? = null,
        /** Файлы, которые надо перенести из другого чата. */
        val forward: Forward? = null,
        /** Имя автора пересылки; уходит в служебные поля, не в текст. */
        val forwardedFrom: String? = null,
        /** Общий идентификатор строк одной пересылки. */
        val batch: String? = null,
        /** Что уже загружено на сервис, по ключу вложения. */
        val uploaded: Map<String, PeopleFiles.Ref> = emptyMap(),
        val error: String? = null,
        val at: Long = System.currentTimeMillis(),
        /** С какого момента идут неудачные попытки. */
        val failingSince: Long? = null,
        /** Автоповторы прекращены; повторить можно только вручную. */
        val stopped: Boolean = false,
        val extra: Map<String, JsonElement> = emptyMap(),
        /** Поставлена на паузу вручную. */
        val paused: Boolean = false,
    )

    /**
     * Source of a forwarded row's files. Blobs are resealed and attachment references are brought
     * over from fromSessionId, each under a key made by key().
     */
    data class Forward(
        val fromSessionId: String,
        val files: List<PeopleFiles.Ref>,
        val attachments: List<AttachmentRef>,
    )

    /**
     * Per-row transfer progress. done and total are the two numbers the transfer callback reports,
     * and index is the file's position out of files.
     */
    data class Progress(val done: Long, val total: Long, val index: Int, val files: Int)

    /**
     * Service calls the outbox relies on. seal uploads a draft, upload sends raw voice bytes,
     * reseal and bring move forwarded files, post sends the finished message, and discard is told
     * about a dropped row. The (Long, Long) callbacks feed progress.
     */
    class Io(
        val seal: suspend (String, String, AttachmentDraft, (Long, Long) -> Unit) -> PeopleFiles.Ref,
        val upload: suspend (String, String, ByteArray) -> PeopleFiles.Uploaded,
        val reseal: suspend (String, String, String, PeopleFiles.Ref, (Long, Long) -> Unit) -> PeopleFiles.Ref,
        val bring: suspend (String, String, String, AttachmentRef, (Long, Long) -> Unit) -> PeopleFiles.Ref,
        val post: suspend (String, String, String?, ReplyRef?, List<PeopleFiles.Ref>, String?, Map<String, JsonElement>) -> Unit,
        val discard: (String, String) -> Unit = { _, _ -> },
    )

    /** Хранилище очереди между перезапусками приложения. */
    interface Keep {
        // A load that throws is treated as a null result.
        fun load(): String?
        fun save(json: String?)
        /** Файл с голосовой записью для строки. */
        fun voice(localId: String): File
    }

    /**
     * The whole queue in send order across all sessions. It is replaced as a list by init,
     * change() and close(), never edited in place.
     */
    private val _queue = MutableStateFlow<List<Outgoing>>(emptyList())
    val queue: StateFlow<List<Outgoing>> = _queue
    /**
     * Keyed by localId. An entry goes away when its row is sent, fails or is paused.
     */
    private val _progress = MutableStateFlow<Map<String, Progress>>(emptyMap())
    val progress: StateFlow<Map<String, Progress>> = _progress

    /**
     * Maps a session to the localId its worker is handling; pauseOne reads it. This map and the
     * next three are guarded by the workers lock.
     */
    private val busyWith = HashMap<String, String>()
    /**
     * Running worker per session. kick starts one only when no entry exists or the entry's job is
     * no longer active.
     */
    internal val workers = HashMap<String, Job>()
    /**
     * Maps a batch id to the Deferred returned by queueForward. Each entry is removed before it is
     * completed, so each Deferred is completed at most once.
     */
    private val waiting = HashMap<String, CompletableDeferred<Unit>>()
    /**
     * Pending retry timer per session. restart cancels it, so a manual action is not followed by a
     * second, automatic retry.
     */
    internal val timers = HashMap<String, Job>()
    /**
     * Counts the temporary failures of a session since its last successful post; the count is
     * passed to backoffMs.
     */
    private val attempts = HashMap<String, Int>()
    /** Снимки очереди для записи на диск; хранится только последний. */
    private val writes = Channel<List<Outgoing>>(Channel.CONFLATED)
    /**
     * Lock that serialises write() with forget(). Because of it, a late snapshot cannot be saved
     * after the stored queue has been cleared.
     */
    private val writing = Any()
    /**
     * Set once, by close(). It is checked by the sending entry points, by kick, by later and
     * before every disk write.
     */
    @Volatile
    var closed = false
        private set
    /** Что последним записано на диск — по нему стираются голосовые файлы ушедших строк. */
    private var written: List<Outgoing> = emptyList()

    /**
     * Restores the saved queue first. Temporary failures that are not stopped are cleared so their
     * sessions can resend. written starts equal to the loaded list, so the first save can delete
     * voice files of rows that have left the queue since. Nothing is kicked here: restored rows
     * start moving on the next connectivity event, send or retry for their session.
     */
    init {
        keep?.let { k ->
            val raw = runCatching { k.load() }.getOrNull()
            // После перезапуска временные ошибки снова становятся в очередь.
            _queue.value = PeopleQueue.decode(raw, k::voice).map {
                if (it.failed && !it.permanent && !it.stopped) {
                    it.copy(failed = false, error = null)
                } else it
            }
            written = _queue.value
            // Writes each conflated snapshot in turn. The loop ends when close() cancels the
            // scope.
            scope.launch(disk) { for (q in writes) write(q) }
        }

        // distinctUntilChanged means only a change to true triggers onConnectivity, plus the first
        // value if it is already true.
        relayUp?.let { up ->
            scope.launch { up.distinctUntilChanged().collect { if (it) onConnectivity() } }
        }
    }

    /**
     * Transforms run one at a time on the latest list under the _queue lock. trySend on the
     * conflated channel never suspends and replaces any snapshot not yet written, so the disk
     * always gets the newest list but may skip intermediate ones.
     */
    private fun change(transform: (List<Outgoing>) -> List<Outgoing>) {
        synchronized(_queue) {
            val after = transform(_queue.value)
            _queue.value = after
            if (keep != null && !closed) writes.trySend(after)
        }
    }

    /**
     * Saves an encoded snapshot, then deletes the voice files of rows that were in the previous
     * saved list and are absent now. Example: written holds A (with voice) and B; saving [B]
     * deletes A's voice file. A save that throws is ignored, and written is still set to q.
     */
    private fun write(q: List<Outgoing>) {
        val k = keep ?: return
        synchronized(writing) {
            if (closed) return
            runCatching { k.save(PeopleQueue.encode(q, k::voice)) }
            // Голосовые файлы строк, которых больше нет в очереди, удаляются.
            written.filter { old -> old.voice != null && q.none { it.localId == old.localId } }
                .forEach { runCatching { k.voice(it.localId).delete() } }
            written = q
        }
    }

    /**
     * Adds or replaces the row and clears temporary failures of its session as a manual retry
     * would. It then cancels any pending timer and makes sure a worker runs.
     */
    fun send(o: Outgoing) {
        if (closed) return
        change { q -> sendTo(q, o) }
        restart(o.sessionId)
    }

    /** Заменяет строку с тем же localId, сохраняя уже загруженное, или добавляет в конец. */
    private fun sendTo(q: List<Outgoing>, o: Outgoing): List<Outgoing> {
        val next = if (q.any { it.localId == o.localId }) {
            // Entries in o.uploaded win over old ones with the same key, and old uploads are kept,
            // so finished files are not sent again.
            q.map { if (it.localId == o.localId) o.copy(uploaded = it.uploaded + o.uploaded) else it }
        } else q + o
        return again(next, o.sessionId, byHand = true)
    }

    /**
     * Builds the row inside the outbox scope. If make throws, nothing is queued.
     */
    fun sendMade(make: suspend () -> Outgoing) {
        if (closed) return
        scope.launch { send(make()) }
    }

    /**
     * Manual retry of a whole session. It clears temporary and stopped failures and restarts the
     * failingSince clock.
     */
    fun retry(sessionId: String) {
        if (closed) return
        change { again(it, sessionId, byHand = true) }
        restart(sessionId)
    }

    /**
     * Automatic retry, used by timers and connectivity. Stopped rows stay failed and failingSince
     * is kept, so the give-up window keeps counting from the first failure.
     */
    internal fun resume(sessionId: String) {
        if (closed) return
        change { again(it, sessionId, byHand = false) }
        restart(sessionId)
    }

    /**
     * Resumes each session that still has a non-permanent row, in the order sessions first appear
     * in the queue.
     */
    fun onConnectivity() {
        if (closed) return
        _queue.value.filter { !it.permanent }
            .map { it.sessionId }
            .distinct()
            .forEach { resume(it) }
    }

    /**
     * Unlike retry, this also clears permanent and stopped on this one row, so a row the service
     * refused is tried again. The other rows of its session get a manual retry too.
     */
    fun retryOne(localId: String) {
        if (closed) return
        val o = _queue.value.firstOrNull { it.localId == localId } ?: return
        change { q ->
            again(q.map {
                if (it.localId == localId) it.copy(
                    failed = false, permanent = false, error = null,
                    failingSince = null, stopped = false
                ) else it
            }, o.sessionId, byHand = true)
        }
        restart(o.sessionId)
    }

    /**
     * Permanent rows cannot be paused. The worker skips paused rows only when choosing its next
     * row. So if it is already on this row, or on a row of the same batch whose files obtain may
     * be moving, it is cancelled and unregistered. kick then starts a worker that passes over the
     * paused row.
     */
    fun pauseOne(localId: String) {
        val o = _queue.value.firstOrNull { it.localId == localId } ?: return
        if (o.permanent) return
        change { q -> q.map { if (it.localId == localId) it.copy(paused = true) else it } }

        // Рабочего останавливаем, только если он занят этой строкой или её пересылкой.
        val job = synchronized(workers) {
            val busy = busyWith[o.sessionId]?.let { id -> _queue.value.firstOrNull { it.localId == id } }
            if (busy != null && (busy.localId == localId || o.batch != null && busy.batch == o.batch)) {
                workers.remove(o.sessionId).also { busyWith.remove(o.sessionId) }
            } else null
        }
        job?.cancel()
        _progress.value = _progress.value - localId
        kick(o.sessionId)
    }

    /**
     * Clears the pause, temporary failure and stopped flags on one row. permanent is left as is,
     * so a permanent row stays skipped. Unlike restart, no timer is cancelled.
     */
    fun resumeOne(localId: String) {
        val o = _queue.value.firstOrNull { it.localId == localId } ?: return
        change { q -> q.map {
            if (it.localId == localId) it.copy(
                failed = false, error = null, stopped = false, paused = false
            ) else it
        }}
        kick(o.sessionId)
    }

    /**
     * Removes a row only if it is not being sent: failed, paused, or queued behind a temporary
     * failure in its session. Otherwise the call does nothing. Example: in [A s1 failed, B s2, C
     * s1], C can be dropped but B cannot. Check and removal share the workers lock that the worker
     * holds when picking a row. Afterwards drafts are deleted, uploads discarded, the batch may
     * settle and the session is kicked.
     */
    fun drop(localId: String) {
        val o = synchronized(workers) {
            val q = _queue.value
            val target = q.firstOrNull { it.localId == localId } ?: return
            // Убрать можно только то, что не уходит прямо сейчас.
            if (!(target.failed || target.paused || waitsBehindFailure(q, target))) return
            change { list -> list.filterNot { it.localId == localId } }
            target
        }

        o.drafts.forEach { runCatching { it.file.delete() } }
        runCatching { io.discard(o.sessionId, o.localId) }
        settle(o.batch)
        kick(o.sessionId)
    }

    /** Стоит ли перед строкой в той же сессии временно упавшая строка. */
    private fun waitsBehindFailure(q: List<Outgoing>, o: Outgoing): Boolean =
        q.takeWhile { it.localId != o.localId }
            .any { it.sessionId == o.sessionId && it.failed && !it.permanent }

    /**
     * Flushes a snapshot still waiting in the channel before closed is set, since write refuses to
     * save once closed. Cancelling the scope's job stops workers, timers and the disk loop. The
     * queue is then emptied without a save, and pending forward Deferreds are cancelled.
     */
    fun close() {
        writes.tryReceive().getOrNull()?.let { write(it) }
        closed = true
        scope.coroutineContext[Job]?.cancel()
        synchronized(_queue) { _queue.value = emptyList() }
        synchronized(waiting) {
            waiting.values.forEach { it.cancel() }
            waiting.clear()
        }
    }

    /** Закрывает очередь и стирает всё сохранённое: очередь, голосовые файлы и черновики. */
    fun forget() {
        // Reads the queue before close() empties it, so the drafts and voice files of those rows
        // can still be deleted. save(null) runs under the writing lock after closed is set, so no
        // later snapshot can overwrite it.
        val left = _queue.value
        close()
        keep?.let { k ->
            synchronized(writing) {
                runCatching { k.save(null) }
                left.forEach { o ->
                    if (o.voice != null) runCatching { k.voice(o.localId).delete() }
                }
            }
        }
        left.forEach { o -> o.drafts.forEach { runCatching { it.file.delete() } } }
    }

    suspend fun forward(
        target: String,
        ref: ForwardRef,
        comment: String,
        myName: String?,
        hideSender: Boolean = false,
    ) {
        // Suspends until every row of the forward is sent. It throws when a batch row fails for
        // good, when a send in the target session fails temporarily, or when close() cancels the
        // wait.
        queueForward(target, ref, comment, myName, hideSender).await()
    }

    /** Ставит пересылку в очередь; результат завершается, когда уйдут все её строки. */
    fun queueForward(
        target: String,
        ref: ForwardRef,
        comment: String,
        myName: String?,
        hideSender: Boolean = false,
    ): Deferred<Unit> {
        // Throws IllegalStateException once the outbox is closed.
        check(!closed) { "Вы вышли из аккаунта" }
        val copy = Forwards.forPerson(ref)
        val batch = UUID.randomUUID().toString()
        // Row order is the trimmed comment first, then one row per message that has text, files or
        // attachments. Example: a comment of spaces around hi plus two messages, one of them
        // empty, gives a hi row and one message row, both with the same batch.
        val rows = buildList {
            val words = comment.trim()
            if (words.isNotEmpty()) add(
                Outgoing(target, UUID.randomUUID().toString(), words, batch = batch)
            )
            for (m in copy.items) {
                if (m.text.isBlank() && m.files.isEmpty() && m.attachments.isEmpty()) continue
                // Only rows carrying files get a Forward, and those need the source session.
                // Without one, the whole call throws before anything is queued.
                val files = if (m.files.isEmpty() && m.attachments.isEmpty()) null else Forward(
                    copy.fromSessionId
                        ?: error("Не знаю, из какого чата файлы"),
                    m.files, m.attachments,
                )
                // Attachments that cannot be forwarded are passed with null path and index.
                val words = PeopleFileLinks.forPerson(
                    m.text,
                    m.unavailableAttachments.map { PeopleFileLinks.File(it.name, null, null) },
                )
                add(Outgoing(
                    sessionId = target,
                    localId = UUID.randomUUID().toString(),
                    text = words,
                    forward = files,
                    forwardedFrom = if (hideSender) null else PeopleForwards.authorOf(m, myName),
                    batch = batch,
                ))
            }
        }
        // Throws when there is no comment and every message was empty.
        check(rows.isNotEmpty()) { "Нет текста или доступных вложений для пересылки" }
        val done = CompletableDeferred<Unit>()
        // Registered before the rows are queued, so settle finds it however fast the worker runs.
        synchronized(waiting) { waiting[batch] = done }
        // The rows go to the end of the queue. Existing temporary failures in the target session
        // are cleared as a manual retry would clear them.
        change { again(it + rows, target, byHand = true) }
        restart(target)
        return done
    }

    /** Снимает временную ошибку со строк сессии; остановленные — только вручную. */
    private fun again(q: List<Outgoing>, sessionId: String, byHand: Boolean): List<Outgoing> =
        q.map {
            // Passes through unchanged: rows of other sessions, rows without a failure and
            // permanent rows. A manual call clears failed, stopped and failingSince. An automatic
            // call leaves stopped rows alone and keeps failingSince. Example: a row failing since
            // t0 comes back unfailed with failingSince t0, so its next failure is still measured
            // from t0.
            if (it.sessionId != sessionId || !it.failed || it.permanent) it
            else if (byHand || !it.stopped) it.copy(
                failed = false, error = null,
                failingSince = if (byHand) null else it.failingSince,
                stopped = false,
            ) else it
        }

    /**
     * Cancels the pending timer first, so the session does not get another retry after this one.
     */
    private fun restart(sessionId: String) {
        synchronized(workers) { timers.remove(sessionId)?.cancel() }
        kick(sessionId)
    }

    /** Повторная попытка для сессии через [ms] миллисекунд. */
    private fun later(sessionId: String, ms: Long) {
        // Replaces any earlier timer for the session. The job starts lazily, so it is stored in
        // timers before its body can run. The identity checks then remove only this timer's own
        // entry, not one set by a newer call. A cancelled timer simply exits.
        if (closed) return
        synchronized(workers) {
            timers.remove(sessionId)?.cancel()
            lateinit var timer: Job
            timer = scope.launch(start = CoroutineStart.LAZY) {
                try {
                    delay(ms)
                    // The entry is removed before resume, because resume calls restart, which
                    // would otherwise cancel this running coroutine.
                    synchronized(workers) {
                        if (timers[sessionId] === timer) timers.remove(sessionId)
                    }
                    resume(sessionId)
                } catch (_: CancellationException) {
                } finally {
                    if (timers[sessionId] === timer) timers.remove(sessionId)
                }
            }
            timers[sessionId] = timer
            timer.start()
        }
    }

    /**
     * Starts a worker only if none is registered or the registered job has finished. The check and
     * the insert happen under the same lock.
     */
    private fun kick(sessionId: String) {
        if (closed) return
        synchronized(workers) {
            val current = workers[sessionId]
            if (current == null || !current.isActive) workers[sessionId] =
                scope.launch { work(sessionId) }
        }
    }

    /** Отправляет строки сессии по одной, пока не кончатся или не случится ошибка. */
    private suspend fun work(sessionId: String) {
        // Each pass picks the session's first row that is neither permanent nor paused, under the
        // workers lock. If there is no such row, or it has a temporary failure, the worker
        // unregisters and ends, so later rows wait in order. Otherwise busyWith records the row
        // for pauseOne.
        while (true) {
            val o = synchronized(workers) {
                val next = _queue.value.firstOrNull {
                    it.sessionId == sessionId && !it.permanent && !it.paused
                }
                if (next == null || next.failed) {
                    workers.remove(sessionId)
                    busyWith.remove(sessionId)
                } else busyWith[sessionId] = next.localId
                next
            } ?: return
            if (o.failed) return

            try {
                // For a forward row, obtain first moves the files of every row in the batch. That
                // may remove this row or turn it permanent, hence the re-read just below.
                o.batch?.let { obtain(it) }
                val current = _queue.value.firstOrNull { it.localId == o.localId } ?: continue
                if (current.permanent) continue

                // upload and post use the row as it was picked, except for uploaded, which is read
                // from the queue.
                val uploaded = upload(o)
                val files = filesOf(uploaded)
                io.post(
                    sessionId, wordsOf(uploaded, files), uploaded.localId, uploaded.replyTo, files, uploaded.forwardedFrom, uploaded.extra,
                )

                // Success resets the session's failure count. It then removes the row, its
                // progress and its draft files, and may complete the batch's Deferred.
                synchronized(workers) { attempts.remove(sessionId) }
                change { q -> q.filterNot { it.localId == uploaded.localId } }
                _progress.value = _progress.value - uploaded.localId
                uploaded.drafts.forEach { runCatching { it.file.delete() } }
                settle(uploaded.batch)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _progress.value = _progress.value - o.localId
                // Строку уже убрали из очереди — ошибку некому показывать.
                if (_queue.value.none { it.localId == o.localId }) continue
                // A permanent error marks only this row, and the loop goes on to the next row. A
                // temporary error goes to failForNow, and this worker ends.
                if (e.forGood()) { failForGood(o.localId, e); continue }
                failForNow(sessionId, o.localId, e)
                return
            }
        }
    }

    /**
     * Only errors that SendErrors classifies as Permanent count as permanent; any other error is
     * treated as temporary.
     */
    private fun Exception.forGood(): Boolean = SendErrors.classify(this) == SendFailure.Permanent

    /**
     * Marks the row as refused for good, with a readable error. It then settles the batch, which
     * fails the forward's Deferred if nothing else in the batch is pending.
     */
    private fun failForGood(localId: String, e: Exception) {
        val current = _queue.value.firstOrNull { it.localId == localId }
        change { q -> q.map {
            if (it.localId == localId) it.copy(failed = true, permanent = true, error = SendErrors.describe(e)) else it
        }}
        settle(current?.batch)
    }

    /** Файлы пересылки не перенести: строка помечается ошибкой, текст уходит отдельной строкой. */
    private fun failForwardFiles(localId: String, attachmentError: Exception) {
        // The row keeps its localId but loses its text and becomes a permanent error. Its text, if
        // any, moves to a new row right after it, with -caption added to the localId; that row
        // keeps author, batch and time but has no files. Example: r1 with text and refused files
        // becomes an empty failed r1 followed by r1-caption holding the text.
        val o = _queue.value.firstOrNull { it.localId == localId } ?: return
        change { q -> q.flatMap { row ->
            if (row.localId != localId) listOf(row) else buildList {
                add(row.copy(text = "", failed = true, permanent = true,
                    error = SendErrors.describe(attachmentError)))
                if (row.text.isNotBlank()) add(Outgoing(row.sessionId, row.localId + "-caption",
                    row.text, forwardedFrom = row.forwardedFrom, batch = row.batch, at = row.at))
            }
        }}
        // A caption row, if added, is not permanent, so the batch stays open until the caption is
        // sent.
        settle(o.batch)
    }

    /** Временная ошибка: отметить строку, оповестить ждущих пересылок и назначить повтор. */
    private fun failForNow(sessionId: String, localId: String, e: Exception) {
        // Collects every batch with a row in this session, because a stuck head row holds those
        // rows back too. Each such batch's Deferred is failed below.
        val batches = _queue.value
            .filter { it.sessionId == sessionId }
            .mapNotNull { it.batch }
            .toSet()
        // failingSince is kept from the first failure. Example: first failure at t0 and this one
        // at t0 plus 25 hours gives gaveUp true, so the row becomes stopped and no timer is set.
        val since = _queue.value.firstOrNull { it.localId == localId }?.failingSince ?: now()
        val gaveUp = now() - since >= GIVE_UP_MS
        change { q -> q.map {
            if (it.localId == localId) it.copy(
                failed = true, permanent = false, error = SendErrors.describe(e),
                failingSince = since, stopped = gaveUp,
            ) else it
        }}

        // The worker entry is removed so that kick or a timer can start a new one. n is the
        // failure count since the last success, and it is passed to backoffMs.
        val n: Int
        synchronized(workers) {
            workers.remove(sessionId)
            val count = (attempts[sessionId] ?: 0) + 1
            attempts[sessionId] = count
            n = count
        }
        batches.forEach { b -> synchronized(waiting) { waiting.remove(b) }?.completeExceptionally(e) }
        // If no temporary failure remains in the session, for example because the row was dropped
        // meanwhile, the worker restarts at once. Otherwise a timer is set unless the row gave up.
        if (_queue.value.none { it.sessionId == sessionId && it.failed && !it.permanent }) kick(sessionId)
        else if (!gaveUp) later(sessionId, backoffMs(n))
    }

    /** Завершает ожидание пересылки, когда в ней не осталось неотправленных строк. */
    private fun settle(batch: String?) {
        // The batch is finished only when every row left in it is permanent. If no row is left,
        // the Deferred succeeds; otherwise it fails with the first stuck row's error. Example: r1
        // sent and r2 permanent fails with r2's error, while a still-queued r3 leaves the batch
        // open.
        val id = batch ?: return
        val rest = _queue.value.filter { it.batch == id }
        if (rest.any { !it.permanent }) return
        val w = synchronized(waiting) { waiting.remove(id) } ?: return
        val stuck = rest.firstOrNull()
        if (stuck == null) w.complete(Unit) else w.completeExceptionally(
            IllegalStateException(stuck.error ?: "не всё отправлено")
        )
    }

    /** Загружает голос и вложения строки, сохраняя каждый шаг в очереди. */
    private suspend fun upload(o: Outgoing): Outgoing {
        // Starts from the uploaded map saved in the queue, not the caller's copy, so steps
        // finished before a failure or restart are skipped. Each finished file is saved through
        // keep at once.
        var uploaded: Map<String, PeopleFiles.Ref> =
            _queue.value.firstOrNull { it.localId == o.localId }?.uploaded ?: o.uploaded
        // The clip is uploaded as raw bytes and described as a WAV file with its size, duration
        // and waveform.
        o.voice?.let { v ->
            if (VOICE !in uploaded) {
                val sent = io.upload(o.sessionId, o.localId, v.bytes)
                uploaded = keep(o, uploaded + (
                    VOICE to PeopleFiles.Ref(
                        sent.blob,
                        PeopleFiles.b64(sent.key),
                        "voice.wav",
                        "audio/wav",
                        v.bytes.size.toLong(),
                        PeopleFiles.Kind.Voice,
                        durationMs = v.durationMs,
                        wave = PeopleFiles.b64(v.wave),
                        sha256 = sent.sha256,
                    )
                ))
            }
        }
        // A draft whose file is gone fails the row with an exception, classified like any other
        // error. Progress counts drafts only: the third of three drafts reports index 2 of 3.
        o.drafts.forEachIndexed { index, draft ->
            if (draft.id !in uploaded) {
                if (!draft.file.exists()) throw IllegalStateException(
                    "Файл «${draft.name}» пропал с устройства"
                )
                uploaded = keep(o, uploaded + (
                    draft.id to io.seal(o.sessionId, o.localId, draft, track(o.localId, index, o.drafts.size))
                ))
            }
        }
        return o.copy(uploaded = uploaded)
    }

    /** Переносит в целевой чат файлы всех пересылаемых строк пакета. */
    private suspend fun obtain(batch: String) {
        // Covers every pending, unpaused forward row of the batch, not only the picked one, so all
        // the batch's files are moved before its first row posts. Keys already in uploaded are
        // skipped, so an interrupted transfer resumes where it stopped.
        _queue.value.filter { it.batch == batch && !it.permanent && !it.paused }.forEach { o ->
            val forward = o.forward ?: return@forEach
            try {
                var uploaded = _queue.value.firstOrNull { it.localId == o.localId }?.uploaded ?: o.uploaded
                // Progress indexes run over files first, then attachments. Example: with 2 files
                // and 3 attachments, total is 5 and the third attachment reports index 4.
                val total = forward.files.size + forward.attachments.size
                forward.files.forEachIndexed { index, file ->
                    if (key(file) in uploaded) return@forEachIndexed
                    val next = io.reseal(forward.fromSessionId, o.sessionId, o.localId, file,
                        track(o.localId, index, total))
                    uploaded = keep(o, uploaded + (key(file) to next))
                }
                forward.attachments.forEachIndexed { index, attachment ->
                    if (key(attachment) in uploaded) return@forEachIndexed
                    val next = io.bring(forward.fromSessionId, o.sessionId, o.localId, attachment,
                        track(o.localId, forward.files.size + index, total))
                    uploaded = keep(o, uploaded + (key(attachment) to next))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A temporary error reaches work, which marks the row the worker picked and
                // retries later. A permanent error fails only this row's files, and the loop goes
                // on to the next row.
                if (!e.forGood()) throw e
                failForwardFiles(o.localId, e)
            }
        }
    }

    /**
     * Returns a callback that overwrites the row's progress entry on every report.
     */
    private fun track(localId: String, index: Int, files: Int): (Long, Long) -> Unit = { done, total ->
        _progress.value = _progress.value +
            (localId to Progress(done, total, index, files))
    }

    /**
     * Saves the growing uploaded map into the row, and so to disk, then returns it.
     */
    private fun keep(o: Outgoing, uploaded: Map<String, PeopleFiles.Ref>): Map<String, PeopleFiles.Ref> {
        change { q -> q.map { if (it.localId == o.localId) it.copy(uploaded = uploaded) else it }}
        return uploaded
    }

    /** Текст строки со ссылками на пересланные вложения. */
    private fun wordsOf(o: Outgoing, files: List<PeopleFiles.Ref>): String {
        // Rows without forwarded attachments send their text unchanged. Otherwise each attachment
        // is linked by its position in files, the list given to post, and an attachment missing
        // from that list gets a null index. Example: with files [draft, A] and attachment A
        // uploaded, A gets index 1.
        val forward = o.forward?.takeIf { it.attachments.isNotEmpty() } ?: return o.text
        return PeopleFileLinks.forPerson(
            o.text,
            forward.attachments.map { attachment ->
                PeopleFileLinks.File(
                    attachment.name,
                    attachment.path ?: attachment.localPath,
                    o.uploaded[key(attachment)]?.let(files::indexOf)?.takeIf { it >= 0 },
                )
            },
        )
    }

    /**
     * wordsOf depends on this order: drafts in draft order, then voice, then forwarded files, then
     * forwarded attachments. Anything not yet in uploaded is left out.
     */
    private fun filesOf(o: Outgoing): List<PeopleFiles.Ref> =
        o.drafts.mapNotNull { o.uploaded[it.id] } +
        listOfNotNull(o.uploaded[VOICE]) +
            o.forward?.let { f ->
                f.files.mapNotNull { o.uploaded[key(it)] } +
                    f.attachments.mapNotNull { o.uploaded[key(it)] }
            }.orEmpty()

    companion object {
        /** Сколько после первой неудачи продолжаются автоматические повторы. */
        const val GIVE_UP_MS: Long = 24 * 60 * 60 * 1000L
        private const val VOICE = "voice"
        // One outbox per client. of and open both return an existing one, so whichever is called
        // first decides whether the queue is stored through Keep.
        private val all = HashMap<HappierClient, PeopleOutbox>()

        // The prefixes keep forwarded blobs and attachments apart in uploaded, and apart from the
        // voice entry.
        private fun key(f: PeopleFiles.Ref): String = "forward:" + f.blob

        // An attachment is keyed by its path, or by its name when it has no path.
        private fun key(a: AttachmentRef): String = "attachment:" + (a.path ?: a.name)

        fun of(client: HappierClient): PeopleOutbox =
            synchronized(all) { all.getOrPut(client) { create(client, null) } }

        fun open(client: HappierClient, keep: Keep): PeopleOutbox =
            synchronized(all) { all.getOrPut(client) { create(client, keep) } }

        // Removes the outbox from the map before closing it, so a later of or open builds a fresh
        // one. With forget, stored data is erased as well.
        fun release(client: HappierClient, forget: Boolean = false) {
            val outbox = synchronized(all) { all.remove(client) } ?: return
            if (forget) outbox.forget() else outbox.close()
        }

        // Each outbox gets its own scope. SupervisorJob keeps one failing coroutine from
        // cancelling the others, and close cancels the scope as a whole. The relay counts as up
        // only in the Connected state.
        private fun create(client: HappierClient, keep: Keep?): PeopleOutbox =
            PeopleOutbox(CoroutineScope(SupervisorJob() + Dispatchers.Default), io(client), keep,
                relayUp = client.connection.map { it == ConnState.Connected })

        // Adapts the client's calls to Io, passing the arguments through in the same order.
        private fun io(client: HappierClient): Io = Io(
            seal = { forSession, localId, draft, track -> client.sealForPeople(forSession, localId, draft, track) },
            upload = { forSession, localClientId, bytes -> client.uploadForPeople(forSession, localClientId, bytes) },
            reseal = { from, forSession, localId, file, track -> client.resealForPeople(from, forSession, localId, file, track) },
            bring = { from, forSession, localId, attachment, track -> client.bringForPeople(from, forSession, localId, attachment, track) },
            post = { forSession, text, localId, replyTo, files, forwardedFrom, extra -> client.sendForPeople(
                forSession, text, localId, replyTo, files, forwardedFrom, extra,
            ) },
            discard = { forSession, localId -> client.dropPeopleUploads(forSession, localId) },
        )
    }
}
