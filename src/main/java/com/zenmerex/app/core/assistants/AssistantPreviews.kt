package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.sync.Transcript
import com.zenmerex.app.platform.nowMs
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext

/**
 * Vorschauzeile und letzte Antwort eines Gesprächs: aus dem geladenen Transkript, wenn es den
 * verlangten Stand schon erreicht, sonst über [fetch] nachgeladen.
 */
class AssistantPreviews(
    private val transcriptOf: (String) -> StateFlow<Transcript>,
    private val fetch: suspend (sessionId: String, limit: Int) -> List<RawMessage>,
    private val work: CoroutineContext,
    private val now: () -> Long = { nowMs() },
    /**
     * Eine ältere Seite vor `beforeSeq`; das Flag sagt, ob es dahinter mehr gibt. Nur die Suche
     * nach der letzten Antwort braucht es.
     */
    private val older: (suspend (sessionId: String, beforeSeq: Long, limit: Int) -> Pair<List<RawMessage>, Boolean>)? =
        null,
) {
    data class Lines(
        val preview: AssistantPreview?,
        val answer: AssistantPreview?,
    )

    // source is either the rows object of a loaded transcript, compared by identity, or the Relay
    // stand it was fetched for, compared by equality.
    private class Entry(
        val source: Any,
        val lines: Lines,
    )

    private data class Relay(
        val seq: Long,
        val version: Long,
    )

    private val entries = ConcurrentHashMap<String, Entry>()
    private val fetchedAt = ConcurrentHashMap<String, Long>()

    /** Der letzte gemerkte Text eines Gesprächs; `null`, wenn keiner gemerkt ist. */
    fun cached(sessionId: String): AssistantPreview? = entries[sessionId]?.lines?.preview

    /** Die letzte gemerkte Antwort des Gesprächs. */
    fun cachedAnswer(sessionId: String): AssistantPreview? = entries[sessionId]?.lines?.answer

    /**
     * Die Vorschauzeile des Gesprächs, nach jeder Änderung neu. [seq]/[version] sind der Stand,
     * den das geladene Transkript erreichen muss, damit es ohne Nachladen genügt.
     */
    fun follow(
        sessionId: String,
        seq: Long,
        version: Long,
    ): Flow<AssistantPreview?> =
        lines(sessionId, seq, version)
            .map { it.preview }
            .distinctUntilChanged()

    /**
     * Wie [follow], die letzte Antwort statt der Vorschauzeile.
     */
    fun followAnswer(
        sessionId: String,
        seq: Long,
        version: Long,
    ): Flow<AssistantPreview?> =
        lines(sessionId, seq, version)
            .map { it.answer }
            .distinctUntilChanged()

    private fun lines(
        sessionId: String,
        seq: Long,
        version: Long,
    ): Flow<Lines> {
        // transformLatest cancels a pending wait or fetch as soon as the transcript changes.
        return transcriptOf(sessionId).transformLatest { t ->
            val known = entries[sessionId]
            val loaded = t.rows.takeIf { t.loaded }
            val local =
                loaded?.let {
                    // The remembered lines are reused only while the transcript still holds the
                    // very same rows object; otherwise they are recomputed from the tail.
                    if (known != null && known.source === it) known.lines else ofTail(it.values)
                }
            val fits =
                loaded?.let {
                    (it.values.maxOfOrNull { row -> row.seq } ?: 0L) >= seq &&
                        (it.values.maxOfOrNull { row -> row.updatedAt } ?: 0L) >= version
                }
            // Das geladene Transkript reicht bis zum verlangten Stand: kein Nachladen nötig.
            if (loaded != null && fits == true) {
                // local is non-null here because loaded is non-null.
                entries[sessionId] = Entry(loaded, local!!)
                emit(local)
                return@transformLatest
            }
            val key = Relay(seq, version)
            // Derselbe Stand wurde schon nachgeladen.
            if (known != null && known.source == key) {
                emit(known.lines)
                return@transformLatest
            }
            // Bis zum Nachladen zeigen, was schon da ist.
            local?.let { emit(it) } ?: known?.let { emit(it.lines) }
            // Höchstens alle GAP_MS je Gespräch nachladen.
            val wait = GAP_MS - (now() - (fetchedAt[sessionId] ?: (Long.MIN_VALUE / 2)))
            if (wait > 0L) {
                delay(wait)
            }
            // This is stamped before fetching, so a failed fetch also counts toward the gap. On
            // failure nothing is emitted and the last emitted lines stay.
            fetchedAt[sessionId] = now()
            val rows = runCatching { fetch(sessionId, 30) }.getOrNull() ?: return@transformLatest
            val newest = AssistantPreview.answerOf(rows)
            // Older pages are searched only when the newest 30 rows hold no answer.
            val back = if (newest != null) Back.None else answerBefore(sessionId, rows)
            val answer =
                newest ?: when (back) {
                    // A failed search keeps the previously known answer instead of clearing it.
                    Back.Failed -> known?.lines?.answer
                    is Back.Found -> back.answer
                    Back.None -> null
                }
            val fresh = Lines(AssistantPreview.of(rows), answer)
            // Ein fehlgeschlagener Rückweg merkt sich keinen Stand, damit der nächste Aufruf neu lädt.
            entries[sessionId] = Entry(if (back == Back.Failed) Any() else key, fresh)
            emit(fresh)
        }.distinctUntilChanged().flowOn(work)
    }

    /**
     * Sucht die letzte Antwort auf älteren Seiten vor [rows], höchstens [ANSWER_PAGES] Seiten zu
     * je [ANSWER_ROWS] Zeilen.
     */
    private suspend fun answerBefore(
        sessionId: String,
        rows: List<RawMessage>,
    ): Back {
        val page = older ?: return Back.None
        var before = rows.minOfOrNull { it.seq } ?: return Back.None
        repeat(ANSWER_PAGES) {
            // A failure on any page ends the whole search as Failed.
            val fetched = runCatching { page(sessionId, before, ANSWER_ROWS) }.getOrNull() ?: return Back.Failed
            val (older, more) = fetched
            AssistantPreview.answerOf(older)?.let { return Back.Found(it) }
            // Each page moves `before` down to its smallest seq. An empty page or one without more
            // behind it ends the search.
            if (more && older.isNotEmpty()) {
                before = older.minOf { it.seq }
            } else {
                return Back.None
            }
        }
        return Back.None
    }

    /** Ergebnis der Suche nach einer älteren Antwort: gefunden, nichts gefunden, fehlgeschlagen. */
    private sealed interface Back {
        data class Found(
            val answer: AssistantPreview,
        ) : Back

        data object None : Back

        data object Failed : Back
    }

    companion object {
        /** Mindestabstand zwischen zwei Nachladevorgängen eines Gesprächs. */
        const val GAP_MS = 2_000L

        /** Zeilen je älterer Seite bei der Antwortsuche. */
        const val ANSWER_ROWS = 150

        /** Höchstzahl älterer Seiten bei der Antwortsuche. */
        const val ANSWER_PAGES = 20

        /** Spanne der Sequenznummern, die als Ende des Transkripts gilt. */
        const val TAIL = 200

        /**
         * Vorschau und Antwort aus den letzten [TAIL] Sequenznummern; findet sich dort nichts,
         * aus allen Zeilen.
         */
        internal fun ofTail(rows: Collection<RawMessage>): Lines {
            val top = rows.maxOfOrNull { it.seq } ?: return Lines(null, null)
            // With top 500 and TAIL 200, this keeps seq 301 to 500.
            val tail = rows.filter { it.seq > top - TAIL }
            val more = tail.size < rows.size
            val preview = AssistantPreview.of(tail) ?: if (more) AssistantPreview.of(rows) else null
            val answer = AssistantPreview.answerOf(tail) ?: if (more) AssistantPreview.answerOf(rows) else null
            return Lines(preview, answer)
        }
    }
}
