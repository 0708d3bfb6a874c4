package com.zenmerex.app.notify

import com.zenmerex.app.core.people.MessageChanges

import kotlinx.coroutines.flow.FlowCollector

/** Rows left a session: they are dropped from its notification thread and
 * what is left is shown again. */
internal class GoneCollector(
    private val watcher: AgentEventWatcher,
) : FlowCollector<MessageChanges.Removed> {
    override suspend fun emit(value: MessageChanges.Removed) {
        val s = watcher.client.sessions.value[value.sessionId] ?: return
        // Both id kinds are used, so a row known by either key leaves the thread.
        val keys = value.ids + value.localIds
        // A null from drop means no event is sent.
        val lines = NotificationThreads.drop(value.sessionId, keys) ?: return
        watcher.onEvent(AgentEvent.Gone(s, keys, watcher.shownLines(s, lines)))
    }
}
