package com.zenmerex.app.core.model

import com.zenmerex.app.core.assistants.AssistantMemory
import com.zenmerex.app.core.assistants.MemoryPlates
import com.zenmerex.app.core.assistants.MemoryTraces

/**
 * Rejected-reply marks: match a [ChatItem.MemoryTrace]'s stored footprint against
 * the transcript's [ChatItem.AgentText] and stamp the match in place.
 *
 * Everything keys off the *words*, never the layout: whitespace is collapsed first, so
 * the same reply fingerprints the same however its spacing was written.
 */
object Rejections {

    /** Characters kept for the head print. Replies longer than this also carry a print of
     * their first [HEAD_CHARS] characters. */
    const val HEAD_CHARS = 160

    /**
     * The words of a reply: the text before any `<options>` tag, with every run of
     * whitespace collapsed to a single space and the ends trimmed.
     */
    fun wordsOf(text: String): String {
        val open = text.indexOf("<options>")
        val body = if (open >= 0) text.substring(0, open) else text
        val out = StringBuilder(body.length)
        var pendingSpace = false
        for (c in body) if (c in WHITE) pendingSpace = true else {
            // Leading whitespace is dropped, and a space is only written before the next kept
            // character, so trailing runs never reach the output: "  a \n b  " gives "a b".
            if (pendingSpace && out.isNotEmpty()) out.append(' ')
            pendingSpace = false
            out.append(c)
        }
        return out.toString().trim()
    }

    /**
     * Both the stored print and the card being checked go through this, so keeping only the first
     * 16 digest elements still compares like with like.
     */
    private fun print(words: String) = AssistantMemory.sha256(words.encodeToByteArray()).take(16)

    /** The footprint a rejected reply leaves in the transcript. Null for a reply with no
     * words to match; [MemoryTraces.Print.head] is present only when the words are longer
     * than [HEAD_CHARS]. */
    fun printOf(text: String): MemoryTraces.Print? {
        val words = wordsOf(text)
        if (words.isEmpty()) return null
        return MemoryTraces.Print(
            fp = print(words),
            head = if (words.length > HEAD_CHARS) print(words.take(HEAD_CHARS)) else null,
        )
    }

    /** Whether this card's print is that reply's, by the same rule [fold] matches with. */
    fun matches(item: ChatItem.AgentText, p: MemoryTraces.Print): Boolean {
        val words = wordsOf(item.text)
        if (words.isEmpty()) return false
        if (print(words) == p.fp) return true
        val head = p.head
        // This takes at least HEAD_CHARS, while printOf needs more than that. A card of exactly
        // 160 characters that equals the rejected reply's first 160 still matches.
        return head != null && words.length >= HEAD_CHARS && print(words.take(HEAD_CHARS)) == head
    }

    private fun opensTurn(i: ChatItem) = i is ChatItem.User || i is ChatItem.Note && i.opensTurn

    /**
     * Stamps a rejection onto the [ChatItem.AgentText] a replaced reply's
     * [ChatItem.MemoryTrace] check points at.
     *
     * The search stays inside the trace's turn: back to the item that opened it and forward
     * to the item that opens the next one. The first unstamped, finished card there that
     * matches the rejected print is stamped, but only once another reply card follows it
     * within the same turn.
     *
     * Idempotent: a stamped card is skipped on the next pass. The input list is returned
     * unchanged when nothing is stamped.
     */
    fun fold(items: List<ChatItem>): List<ChatItem> {
        // Copy-on-write: the list is copied only at the first stamp, so when nothing changes the
        // same list instance is returned.
        var out: MutableList<ChatItem>? = null
        items.forEachIndexed { i, it ->
            val trace = (it as? ChatItem.MemoryTrace)?.trace as? MemoryTraces.Check ?: return@forEachIndexed
            val rejected = trace.rejected ?: return@forEachIndexed
            if (!trace.reply || trace.outcome?.replaced != true) return@forEachIndexed
            // Later traces search the list with earlier stamps applied, so a card one trace
            // stamped is not stamped again by another.
            val now = out ?: items
            // Bounds of the turn holding the trace.
            var from = i
            // Both bounds stop next to a turn opener and never include it. A User or turn-opening
            // Note is never a card here anyway.
            while (from > 0 && !opensTurn(now[from - 1])) from--
            var to = i
            while (to < now.lastIndex && !opensTurn(now[to + 1])) to++
            val texts = (from..to).filter { now[it] is ChatItem.AgentText }
            val at = texts.firstOrNull {
                val text = now[it] as ChatItem.AgentText
                text.rejection == null && !text.streaming && matches(text, rejected)
            } ?: return@forEachIndexed
            // Wait until the turn has spoken again after the matched reply.
            if (texts.none { it > at }) return@forEachIndexed
            val target = out ?: items.toMutableList().also { out = it }
            target[at] = (target[at] as ChatItem.AgentText).copy(
                rejection = ChatItem.Rejection(trace.checkId ?: trace.id, MemoryPlates.rejectedWhy(trace)),
            )
        }
        return out ?: items
    }

    private val WHITE = setOf(
        ' ', '\t', '\n', '\r', '\u000B', '\u000C',
        '\u00A0', '\u2007', '\u2028', '\u2029', '\u202F',
    )
}
