package com.zenmerex.app.notify

import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.people.People

import kotlinx.coroutines.flow.FlowCollector

/** A row was edited in a live session: its notification line is re-told from
 * the current view of the row. */
internal class EditedCollector(
    private val watcher: AgentEventWatcher,
) : FlowCollector<Pair<String, RawMessage>> {
    override suspend fun emit(value: Pair<String, RawMessage>) {
        val sid = value.first
        val row = value.second
        // An edit for a session the client no longer holds is dropped.
        val s = watcher.client.sessions.value[sid] ?: return
        // prefer the row as the people view holds it now over the raw one
        val current = watcher.client.currentPeopleRow(sid, row.id) ?: row
        // the row is judged alone
        val edited = People.messages(listOf(current), watcher.client.me.value?.id).firstOrNull() ?: return
        // When retell gives null, no Edited event goes out; otherwise the shown lines come from
        // the retold thread.
        val lines = NotificationThreads.retell(sid, row.id, watcher.friendLine(s, edited)) ?: return
        watcher.onEvent(AgentEvent.Edited(s, row.id, watcher.shownLines(s, lines)))
    }
}
