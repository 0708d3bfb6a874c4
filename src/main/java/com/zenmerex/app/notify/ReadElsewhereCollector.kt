package com.zenmerex.app.notify

import com.zenmerex.app.core.people.People

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

/** The unread counts changed: a chat whose count went from some to zero was
 * read elsewhere. The chat open in the foreground gets no event. */
internal class ReadElsewhereCollector(
    private val before: Ref.ObjectRef<Map<String, Int>>,
    private val watcher: AgentEventWatcher,
) : FlowCollector<Map<String, Int>> {
    override suspend fun emit(value: Map<String, Int>) {
        for ((id, n) in before.element.entries) {
            if (n <= 0) continue         // nothing was unread
            if (value[id] != 0) continue // still unread, or no longer counted
            // Recorded for every chat that went to zero, including the foreground one and
            // non-chats; only the event is skipped.
            watcher.readElsewhere(id)
            if (ForegroundChat.sessionId == id) continue // the open chat needs no event
            val s = watcher.client.sessions.value[id] ?: continue
            if (!People.isChat(s)) continue
            watcher.onEvent(AgentEvent.ReadElsewhere(s))
        }
        // Replaced after the loop so the next emission compares against this one.
        before.element = value
    }
}
