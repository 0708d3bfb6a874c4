/*
 * Feeds people search from the client's live state: sessions, settings, the current user, message
 * deletion tracking and paged, decrypted history. Most members read client state flows at call
 * time and keep no copy. Only page suspends; it fetches one history page per call and decrypts its
 * rows.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleKeys
import com.zenmerex.app.core.people.PeopleSearch

internal class PeopleSearchSource(private val people: People, private val client: HappierClient) :
    PeopleSearch.Source {
    override fun chats(): List<SessionInfo> =
        people.listedChats(client._sessions.value.values, client._settings.value, client._me.value?.id)

    override fun session(id: String): SessionInfo? = client._sessions.value[id]

    /**
     * Chats count as known only after initial loading has cleared and settings exist.
     */
    override fun chatsKnown(): Boolean = client._initialLoad.value == null && client._settings.value != null

    override fun myId(): String? = client._me.value?.id

    /**
     * Reduces each entry from people.deleted to its upTo value, keeping the same keys.
     */
    override fun floors(): Map<String, Long> = people.deleted(client._settings.value).mapValues { it.value.upTo }

    override fun gone(chat: String, id: String, localId: String?): Boolean =
        client.messageChanges.isGone(chat, id, localId)

    override fun confirmedGone(chat: String, id: String, localId: String?): Boolean =
        client.messageChanges.isConfirmedGone(chat, id, localId)

    /**
     * The directory and chat id are worked out once per session; the returned check rejects only
     * messages rated Bad, so every other trust level passes.
     */
    override fun trusted(s: SessionInfo): (RawMessage) -> Boolean {
        val dir = client.peopleDirectory(s)
        val chatId = PeopleKeys.chatIdOf(s.metadata, dir)
        return { m -> PeopleKeys.trust(m, dir, chatId) != PeopleKeys.Trust.Bad }
    }

    override suspend fun page(chat: String, beforeSeq: Long, limit: Int): PeopleSearch.Page {
        // Rows that fail to decrypt to a value are dropped, while hasMore still comes from the raw
        // page.
        val p = client.historyPage(chat, beforeSeq, null, limit, true)
        return PeopleSearch.Page(p.rows.mapNotNull { client.decryptRow(chat, it, false, false) }, p.hasMore)
    }
}
