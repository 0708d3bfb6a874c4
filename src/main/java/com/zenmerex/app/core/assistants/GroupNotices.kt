/*
 * Reads the owner's unread rows of an assistant's bot chat and turns the bot's notice rows into
 * Notice values for the chat screen. unread pages backwards through a caller-given fetch until the
 * owner's read mark is covered. pending keeps only the bot's rows that carry a notice and sorts
 * them by seq. readUpTo then walks that sorted list to find how far the read mark may move once
 * leading notices are put away. putAwayHere is process-wide shared state keyed by bot chat id, and
 * isOutageLine checks a group line for an unavailable notice from one of the account's own bots.
 */
package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.people.People

/**
 * Notices about groups that an assistant's bot sends its owner in their chat: a row whose people
 * marker carries a `notice` object (`kind`, and optionally `fix`, `provider`, `asks`). The owner's
 * chat with the assistant shows the unread ones over the messages until they are put away.
 */
object GroupNotices {
    /** Unread rows of the bot chat, oldest first; [complete] when no earlier unread row is left unloaded. */
    data class Unread(val rows: List<RawMessage>, val complete: Boolean)

    /** What a notice's button mends, with the button's [label]. */
    enum class Fix(val id: String, val label: String) {
        SandboxLogin("sandbox-login", "Войти"),
        SandboxUpdate("sandbox-update", "Обновить"),
        Settings("settings", "Настройки");

        companion object {
            /**
             * An unknown or null id gives null, so a notice with an unrecognised fix reads as
             * having no fix.
             */
            fun of(id: String?): Fix? = entries.firstOrNull { it.id == id }
        }
    }

    /** One notice: the row's [seq] and [localId] (for the read mark), its text and what it asks for. */
    data class Notice(
        val seq: Long,
        val localId: String?,
        val text: String,
        val kind: String?,
        val fix: Fix?,
        val asks: Boolean,
        val provider: String?,
    )

    /** Where the read mark goes: up to this row. */
    data class Mark(val seq: Long, val localId: String?)

    /** Notices put away by hand, per bot chat id, kept for as long as the app runs. */
    val putAwayHere: MutableMap<String, Set<Long>> = java.util.concurrent.ConcurrentHashMap()

    /** Pages of history looked at before giving up on finding the read mark. */
    private const val MAX_PAGES = 5

    /**
     * Loads the bot chat back from the newest row, page by page through [fetch] (rows before a
     * seq, or the newest with null, and whether older ones exist), until the owner's read mark
     * ([People.myReadSeq]) is reached; returns the rows after it.
     */
    suspend fun unread(myId: String, fetch: suspend (before: Long?) -> Pair<List<RawMessage>, Boolean>): Unread {
        val rows = ArrayList<RawMessage>()
        var before: Long? = null
        repeat(MAX_PAGES) {
            // The first call passes null and gets the newest page; later calls pass the oldest seq
            // loaded so far.
            val (page, more) = fetch(before)
            // Each older page goes in front, so rows stays oldest first across pages.
            rows.addAll(0, page)
            // The mark is looked for over everything loaded so far, since it may sit in any page;
            // a result above 0 is taken as found.
            val read = People.myReadSeq(rows, myId)
            val oldest = page.firstOrNull()?.seq
            // Stops when the mark was found and this page reaches back to it, when nothing older
            // exists, or on an empty page. With read 40, a page starting at seq 35 stops; a page
            // starting at 45 goes one page further.
            if (read > 0 && (oldest == null || oldest <= read) || !more || oldest == null) {
                return Unread(rows.filter { it.seq > read }, true)
            }
            before = oldest
        }
        // After MAX_PAGES pages the mark may still be unloaded, so complete is false and older
        // unread rows may be missing.
        val read = People.myReadSeq(rows, myId)
        return Unread(rows.filter { it.seq > read }, false)
    }

    /** The notices among the unread rows: rows from the bot [botId] that carry a notice. */
    fun pending(unread: List<RawMessage>, myId: String, botId: String): List<Notice> =
        People.messages(unread, myId).filter { it.fromId == botId }.mapNotNull { m ->
            val n = m.notice ?: return@mapNotNull null
            // The caption becomes the text. asks is true only for a JSON true, so a missing or
            // non-boolean value gives false. The sort by seq lets readUpTo count put-away notices
            // from the oldest.
            Notice(
                seq = m.seq, localId = m.localId, text = m.caption,
                kind = n["kind"].getStr(), fix = Fix.of(n["fix"].getStr()),
                asks = n["asks"].getBool() == true, provider = n["provider"].getStr(),
            )
        }.sortedBy { it.seq }

    /**
     * How far the read mark may move once [hidden] notices are put away: up to the last notice
     * before the first one still shown. Null when the first notice is still shown.
     */
    fun readUpTo(pending: List<Notice>, hidden: Set<Long>): Mark? =
        pending.takeWhile { it.seq in hidden }.lastOrNull()?.let { Mark(it.seq, it.localId) }

    /** A group line in which one of our own bots ([ownBots]) says it cannot answer there. */
    fun isOutageLine(m: People.Message, ownBots: Set<String>): Boolean =
        m.fromId in ownBots && m.notice?.get("kind").getStr() == "unavailable"
}
