/*
 * Pages older messages for several rooms at once, each from its own before value. A room that
 * throws is recorded in failed and does not stop the others.
 */
package com.zenmerex.app.core.people

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.net.ErrorText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun PeopleSearch.deepenAll(
    part: List<Pair<SessionInfo, Long>>,
    failed: HashMap<String, String>,
) = coroutineScope {
    part.map { (room, before) ->
        async {
            try {
                pageInto(room, before)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it ends the whole scope rather than being recorded
                // as a room failure.
                throw e
            } catch (e: Exception) {
                // The async blocks may run on several threads, so each write to the shared map is
                // locked.
                synchronized(failed) {
                    failed[room.id] = ErrorText.of(e, "не все старые сообщения прочитались")
                }
            }
            Unit
        }
    }.awaitAll()
}
