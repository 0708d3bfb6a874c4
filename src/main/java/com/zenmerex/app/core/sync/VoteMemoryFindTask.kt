/*
 * Applies one helpfulness vote on a memory find to the client's vote store; every failure is
 * logged and swallowed, so run never throws.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.assistants.MemoryTraces

/**
 * Перегнать нажатие «помогло ли» в базу.
 * [useful] — оценка, `null` — оценку сняли.
 */
internal class VoteMemoryFindTask(
    private val client: HappierClient,
    private val id: String,
    private val trace: MemoryTraces.Trace,
    private val index: Int,
    private val find: MemoryTraces.Item,
    private val useful: Boolean?,
) {
    suspend fun run() {
        try {
            val store = client.memoryVotes
            // A null vote deletes the record under id; otherwise the vote carries the trace id and
            // time, the find index and key, and the current time in milliseconds.
            if (useful == null) store.delete(id) else store.save(
                MemoryTraces.Vote(
                    trace.id,
                    index,
                    find.key,
                    useful,
                    trace.at,
                    System.currentTimeMillis(),
                ),
            )
        } catch (t: Throwable) {
            AppLog.w("HappierClient", "the mark of a memory find was not kept", t)
        }
    }
}
