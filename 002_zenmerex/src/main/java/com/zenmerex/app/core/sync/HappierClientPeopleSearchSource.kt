/*
 * Adapts the live state of HappierClient to the PeopleSearch.Source interface so people search can
 * list chats, look up sessions and page through history. Chat filtering goes to People, and
 * deletion checks go to client.messageChanges. Each method reads the current .value of the
 * client's state holders when it is called and caches nothing, so consecutive calls can see
 * different snapshots.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleKeys
import com.zenmerex.app.core.people.PeopleSearch

internal class HappierClientPeopleSearchSource(
    private val people: People,
    private val client: HappierClient,
) : PeopleSearch.Source {
    override fun chats(): List<SessionInfo> =
        people.listedChats(
            client._sessions.value.values,
            client._settings.value,
            client._me.value?.id,
        )

    override fun shown(): List<SessionInfo> =
        people.visibleChats(client._sessions.value.values, client._settings.value)

    override fun session(id: String): SessionInfo? = client._sessions.value[id]

    /**
     * The chat list counts as known only after the initial load has cleared to null and settings
     * have loaded; if either is still pending, this returns false.
     */
    override fun chatsKnown(): Boolean =
        client._initialLoad.value == null && client._settings.value != null

    override fun myId(): String? = client._me.value?.id

    /**
     * The result keeps each chat key from people.deleted and replaces its entry with the entry's
     * upTo number.
     */
    override fun floors(): Map<String, Long> = people.deleted(client._settings.value)
        .mapValues { (_, it) -> it.upTo }

    override fun gone(chat: String, id: String, localId: String?): Boolean =
        client.messageChanges.isGone(chat, id, localId)

    override fun confirmedGone(chat: String, id: String, localId: String?): Boolean =
        client.messageChanges.isConfirmedGone(chat, id, localId)

    /**
     * The directory and chat id are worked out once per session, not once per message; the
     * returned predicate rejects only messages rated Trust.Bad, so every other trust level passes.
     */
    override fun trusted(s: SessionInfo): (RawMessage) -> Boolean {
        val dir = client.peopleDirectory(s)
        val chat = PeopleKeys.chatIdOf(s.metadata, dir)
        return { PeopleKeys.trust(it, dir, chat) != PeopleKeys.Trust.Bad }
    }

    // Страница истории чата до beforeSeq; строки, которые не удалось расшифровать, пропускаются.
    override suspend fun page(chat: String, beforeSeq: Long, limit: Int): PeopleSearch.Page {
        val p = client.historyPage(chat, beforeSeq, null, limit, true)
        // Rows that decrypt to null are dropped, so a page can hold fewer than limit rows while
        // hasMore still reflects the undecrypted page.
        return PeopleSearch.Page(
            rows = p.rows.mapNotNull { client.decryptRow(chat, it, false, false) },
            hasMore = p.hasMore,
        )
    }
}
