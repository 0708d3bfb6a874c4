package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Unread messages per chat: the messages after the last one the account read
 * ([SessionInfo.lastViewedSessionSeq]), counted from the chat list as it changes.
 */
class UnreadCounter {
    private val _counts = MutableStateFlow<Map<String, Int>>(emptyMap())
    /** Chat id -> unread messages; chats with none are left out. */
    val counts: StateFlow<Map<String, Int>> = _counts
    private var seeded = false

    /**
     * Recounts from the chats; a people chat never marked read counts all its messages, any other
     * chat never marked read counts nothing.
     */
    fun update(sessions: Collection<SessionInfo>) {
        if (seeded) return
        _counts.value = sessions.mapNotNull { s ->
            val read = s.lastViewedSessionSeq ?: if (People.isChat(s)) 0L else return@mapNotNull null
            (s.seq - read).takeIf { it > 0 }?.let { s.id to it.coerceAtMost(Int.MAX_VALUE.toLong()).toInt() }
        }.toMap()
    }

    /** Fixed counts for a preview; later chat lists no longer change them. */
    fun seedPreview(counts: Map<String, Int>) {
        seeded = true
        _counts.value = counts.filterValues { it > 0 }
    }

    /** A tab's mark: how many chats have unread messages, and whether only muted ones do. */
    data class Tab(val count: Int, val dot: Boolean)

    companion object {
        fun unread(session: SessionInfo, counts: Map<String, Int>): Boolean = (counts[session.id] ?: 0) > 0

        /** The number on a chat's badge: its count, or 1 when it is unread without one; null when read. */
        fun badge(unread: Boolean, count: Int?): Int? = if (!unread) null else count?.takeIf { it > 0 } ?: 1

        fun tab(sessions: Collection<SessionInfo>, counts: Map<String, Int>, muted: (String) -> Boolean): Tab {
            val unread = sessions.filter { unread(it, counts) }
            val loud = unread.count { !muted(it.id) }
            return Tab(loud, loud == 0 && unread.isNotEmpty())
        }
    }
}
