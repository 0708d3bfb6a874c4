package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.outbox.OutboxItem

// Local messages already present in the outbox are replaced by their queued form.
internal fun List<OutgoingMessage>.mergeOutgoing(queued: List<OutboxItem>): List<OutgoingMessage> {
    val queuedIds = queued.mapTo(HashSet()) { it.localId }
    // sortedBy is stable, so on equal sortAtMillis the remaining local entries stay ahead of
    // queued ones.
    return (filterNot { it.localId in queuedIds } + queued.map { it.toOutgoingMessage() })
        .sortedBy { it.sortAtMillis }
}
