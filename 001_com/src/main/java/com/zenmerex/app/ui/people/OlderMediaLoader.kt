/*
 * Turns raw rows into messages and caches each decode in the shared olderOpened map, keyed by row
 * id. The result passes through People.shownMessages in a fixed order. The map is locked
 * separately for the read and for the write, so two callers can both decode the same row, and the
 * later write stays.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.State

import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleKeys

import kotlinx.serialization.json.JsonObject

/** Older rows for the gallery: decodes each row into a message, reusing the
 *  `olderOpened` entry while the row's (revision, updatedAt) stamp is unchanged. */
internal class OlderMediaLoader(
    private val rows: List<RawMessage>,
    private val sessionId: String,
    private val olderOpened: HashMap<String, Pair<Pair<Long, Long>, People.Message?>>,
    private val directory: PeopleKeys.Directory,
    private val chatId: String,
    private val me: State<People.Profile?>,
    private val settings: State<JsonObject>,
) {
    fun load(): List<People.Message> {
        val opened = mutableListOf<People.Message>()
        for (r in rows) {
            val stamp = r.rowRevision to r.updatedAt
            // A stored null message also falls through to the decode below, so a row that decodes
            // to nothing is decoded again on every load.
            val message = synchronized(olderOpened) { olderOpened[r.id]?.takeIf { it.first == stamp } }?.second
                ?: People.messages(listOf(r), me.value?.id, directory, chatId).firstOrNull().also {
                    synchronized(olderOpened) { olderOpened[r.id] = stamp to it }
                }
            if (message != null) opened += message
        }
        // MessageOrderComparator decides first, and ties fall back to the message id.
        return People.shownMessages(opened.sortedWith(MessageIdThenByComparator(MessageOrderComparator())), sessionId, settings.value)
    }
}
