/*
 * Pages through a deleted chat's messages after its delete cut until one brings the chat back,
 * then records the revival through update.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.people.People

/** Brings a deleted chat back into the list when a message newer than its delete cut comes in. */
class ChatRevival internal constructor(private val rows: RevivalRowsFetch, private val update: RevivalUpdate) {
    /** Whether [id] has a message after [upTo] that brings it back; when it has, the chat is brought back. */
    suspend fun hasNewMessage(id: String, upTo: Long): Boolean {
        // The cut upTo stays fixed for bringsBack, while after moves on to each page's last seq.
        var after = upTo
        while (true) {
            val (page, more) = rows(id, after)
            if (People.bringsBack(page, upTo)) {
                update(id, upTo)
                return true
            }
            if (!more || page.isEmpty()) return false
            after = page.last().seq
        }
    }
}
