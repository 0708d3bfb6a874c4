/*
 * Pages older transcript rows in through the supplied loader until the history runs out or reaches
 * the deletion boundary. A mutex serializes page loads, and each step waits for the transcript to
 * stop being busy before reading it.
 */
package com.zenmerex.app.core.model

import com.zenmerex.app.core.sync.Transcript
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SharedMediaHistory(
    private val transcript: StateFlow<Transcript>,
    private val deletedUpTo: () -> Long,
    private val loadOlder: suspend () -> Unit,
) {
    private val page = Mutex()

    /**
     * True only while more older rows exist above the deletion boundary; with deletedUpTo 10,
     * minSeq 12 qualifies but minSeq 11 does not.
     */
    fun hasOlder(t: Transcript = transcript.value): Boolean =
        t.hasMoreOlder && t.minSeq > deletedUpTo() + 1

    suspend fun next() {
        page.withLock {
            currentCoroutineContext().ensureActive()
            // Snapshot taken once loading is idle, so the progress check compares settled states.
            val before = transcript.first { !it.busy }
            if (!hasOlder(before)) return

            loadOlder()
            val after = transcript.first { !it.busy }
            after.error?.let { error("$it") }
            // Loading must have made progress, otherwise the caller would loop forever.
            check(!hasOlder(after) || after.minSeq < before.minSeq || after.rows.size > before.rows.size) {
                "Не удалось загрузить более ранние сообщения. Повторите попытку."
            }
        }
    }

    suspend fun searchHistory() {
        currentCoroutineContext().ensureActive()
        transcript.first { !it.busy }
        while (hasOlder()) {
            next()
            if (hasOlder()) {
                currentCoroutineContext().ensureActive()
                transcript.first { !it.busy }
            }
        }
    }
}
