package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.PeopleSearch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/** Runs the message search for [query] on each tick and, on success, stores the
 *  hits, the "more" flag and the searched query in [state]. Waits 250 ms after
 *  each search, so ticks that arrive meanwhile don't each start a request. */
class MessageSearchCollector(
    private val scope: CoroutineScope,
    private val search: PeopleSearch,
    private val query: String,
    private val state: MessageSearch,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        // On failure the earlier hits, flag and query stay as they were.
        scope.runCatching { search.search(query, state.limit) }.onSuccess { r ->
            state.hits = r.hits
            state.more = r.more
            // Records which query the stored hits belong to.
            state.of = query
        }
        // The pause follows failures too, so failed searches are also spaced 250 ms apart.
        delay(250)
    }
}
