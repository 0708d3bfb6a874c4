package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ChatItem

// Decides which finished agent answers on a chat surface should be read aloud automatically.
// Answers already present when the surface is entered, or that arrive while speech is off or
// the surface is hidden, are marked as seen and never spoken.
class AutoSpeechAdmission {
    private class Surface(val session: String?, var floor: Long?, val seen: MutableSet<String>)

    private val surfaces = mutableMapOf<Any, Surface>()
    /**
     * Shared by all surfaces, so an answer is spoken at most once per session even if two surfaces
     * show it.
     */
    private val spoken = mutableSetOf<Pair<String?, String>>()

    fun enter(token: Any, session: String?, seq: Long?, items: List<ChatItem>) {
        surfaces[token] = Surface(
            session,
            seq,
            items.filterIsInstance<ChatItem.AgentText>().mapTo(mutableSetOf()) { it.key },
        )
    }

    fun leave(token: Any) {
        surfaces.remove(token)
    }

    fun spoken(session: String?, key: String) {
        spoken.add(session to key)
    }

    fun next(
        token: Any,
        items: List<ChatItem>,
        seq: Long?,
        enabled: Boolean,
        visible: Boolean,
        ready: Boolean,
    ): ChatItem.AgentText? {
        val surface = surfaces[token] ?: return null
        val texts = items.filterIsInstance<ChatItem.AgentText>()
        var floor = surface.floor
        if (floor == null) {
            // The first known sequence becomes the floor; everything up to it counts as already seen.
            if (seq == null) return null
            floor = seq
            surface.floor = floor
            surface.seen.addAll(texts.filter { (it.seq ?: 0L) <= floor }.map(ChatItem.AgentText::key))
        }
        if (!enabled || !visible) {
            // Raising the floor while muted or hidden keeps answers from that time unspoken after
            // speech returns.
            surface.floor = maxOf(floor, seq ?: floor)
            surface.seen.addAll(texts.map(ChatItem.AgentText::key))
            return null
        }
        // Returning before anything is marked seen lets answers wait until ready.
        if (!ready) return null

        // Adding to `spoken` inside the filter claims each answer once per session.
        val unread = texts.filter {
            !it.streaming &&
                it.text.isNotBlank() && it.rejection == null && it.to == null && (it.seq ?: 0L) > floor &&
                !surface.seen.contains(it.key) && spoken.add(surface.session to it.key)
        }
        // Streaming answers stay unmarked so they can still be spoken once finished.
        surface.seen.addAll(texts.filter { !it.streaming }.map(ChatItem.AgentText::key))
        val last = unread.lastOrNull() ?: return null
        // Pending answers merge into one, keeping the last one's fields: "A" then "B" gives
        // "A\n\nB".
        return last.copy(
            text = unread.joinToString("\n\n") { item -> item.text },
        )
    }
}
