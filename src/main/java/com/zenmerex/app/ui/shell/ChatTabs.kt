package com.zenmerex.app.ui.shell

import com.zenmerex.app.core.crypto.HJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import androidx.compose.runtime.staticCompositionLocalOf

/** The chat screen's tabs: an ordered row with the one shown. */
data class ChatTabs(
    val tabs: List<ChatTab>,
    val active: Int,
    val nextId: Int,
) {
    /**
     * Falls back to the first tab when the active id is missing. This throws on an empty row,
     * which decode and close never produce.
     */
    val activeTab: ChatTab get() = tabs.firstOrNull { it.id == active } ?: tabs.first()

    /** Change the active tab's panes. */
    fun update(change: (ChatPanes) -> ChatPanes): ChatTabs = updateTab(activeTab.id, change)

    fun updateTab(id: Int, change: (ChatPanes) -> ChatPanes): ChatTabs =
        copy(tabs = tabs.map { if (it.id == id) it.copy(panes = change(it.panes)) else it })

    /**
     * Close one pane; closing a tab's last pane closes the tab. Null when
     * that was the last tab.
     */
    fun withoutPane(tabId: Int, paneId: Int): ChatTabs? {
        // An unknown tab or pane leaves the row unchanged instead of returning null.
        val tab = tabs.firstOrNull { it.id == tabId } ?: return this
        if (tab.panes.leaf(paneId) == null) return this
        return if (tab.panes.leaves.size > 1) updateTab(tabId) { it.close(paneId) }
        else close(tabId)
    }

    /**
     * Graft a dragged tab's panes into the active tab at pane [to]; with
     * [own], the dragged tab is closed afterwards. Null when refused: the
     * active tab cannot take itself.
     */
    fun takeTab(dragged: ChatTab, own: Boolean, to: Int, side: DropSide): ChatTabs? {
        if (own && dragged.id == activeTab.id) return null
        val grown = activeTab.panes.graft(to, side, dragged.panes) ?: return null
        // The dragged tab is closed first. It is never the active tab here, so the active tab
        // stays the same and still receives the grafted panes. A dragged tab that is not in this
        // row leaves the row unchanged.
        return (if (own) close(dragged.id) ?: return null else this).update { grown }
    }

    /**
     * Navigate to a place: focus it where it is already open, otherwise show
     * it in the focused pane.
     */
    fun navigate(place: String): ChatTabs {
        val p = activeTab.panes
        if (p.focusedLeaf.chat == place) return this
        val there = p.leaves.firstOrNull { it.chat == place }
        return update {
            if (there != null) it.focus(there.id) else it.withChat(it.focused, place)
        }
    }

    /**
     * Show a place in the focused pane; if it is already open elsewhere, what
     * was shown here moves to the place's old spot.
     */
    fun navigateHere(place: String): ChatTabs {
        val p = activeTab.panes
        val here = p.focusedLeaf
        if (here.chat == place) return this
        val there = p.leaves.firstOrNull { it.chat == place }
        return update {
            // The old chat goes to the place's former pane before the focused pane takes the
            // place, so the two chats swap panes.
            if (there != null) it.withChat(there.id, here.chat).withChat(it.focused, place)
            else it.withChat(it.focused, place)
        }
    }

    fun select(id: Int): ChatTabs = if (tabs.any { it.id == id }) copy(active = id) else this

    /**
     * The new tab always becomes active, and the index is clamped to the row's bounds.
     */
    fun add(panes: ChatPanes, index: Int = tabs.size): ChatTabs {
        val tab = ChatTab(nextId, panes)
        return ChatTabs(
            tabs.toMutableList().apply { add(index.coerceIn(0, size), tab) },
            tab.id,
            nextId + 1,
        )
    }

    /** Null when closing the last tab. */
    fun close(id: Int): ChatTabs? {
        val index = tabs.indexOfFirst { it.id == id }
        if (index < 0) return this
        if (tabs.size == 1) return null
        val left = tabs.filter { it.id != id }
        return copy(
            tabs = left,
            active = if (active == id) left[index.coerceAtMost(left.lastIndex)].id else active,
        )
    }

    fun move(id: Int, index: Int): ChatTabs {
        val tab = tabs.firstOrNull { it.id == id } ?: return this
        val left = tabs.filter { it.id != id }.toMutableList()
        // The index counts positions in the row without the moved tab and is clamped to its ends.
        return copy(tabs = left.apply { add(index.coerceIn(0, size), tab) })
    }

    fun step(step: Int): ChatTabs {
        val index = tabs.indexOfFirst { it.id == activeTab.id }
        // Wraps both ways. From index 0 with step -1 in three tabs, floorMod(-1, 3) gives 2, the
        // last tab.
        return copy(active = tabs[Math.floorMod(index + step, tabs.size)].id)
    }

    fun encode(): String = JsonObject(
        mapOf(
            "tabs" to JsonArray(tabs.map { tab ->
                JsonObject(
                    mapOf(
                        "id" to JsonPrimitive(tab.id),
                        "panes" to JsonPrimitive(tab.panes.encode()),
                    ),
                )
            }),
            "active" to JsonPrimitive(active),
            "next" to JsonPrimitive(nextId),
        ),
    ).toString()

    companion object {
        fun single(chat: String): ChatTabs = of(ChatPanes.single(chat))

        fun of(panes: ChatPanes): ChatTabs = ChatTabs(listOf(ChatTab(0, panes)), 0, 1)

        // Any malformed shape, such as missing or non-array "tabs", yields null. Bad single
        // entries are dropped instead.
        fun decode(text: String?): ChatTabs? = runCatching {
            val o = HJson.parseToJsonElement(text ?: return null) as JsonObject
            val tabs = (o["tabs"] as JsonArray).mapNotNull { element ->
                val obj = element as? JsonObject ?: return@mapNotNull null
                val id = (obj["id"] as? JsonPrimitive)?.intOrNull ?: return@mapNotNull null
                val panes = ChatPanes.decode((obj["panes"] as? JsonPrimitive)?.content)
                    ?: return@mapNotNull null
                ChatTab(id, panes)
            }
            if (tabs.isEmpty()) return null
            val active = (o["active"] as? JsonPrimitive)?.intOrNull
                ?.takeIf { id -> tabs.any { it.id == id } } ?: tabs.first().id
            val next = (o["next"] as? JsonPrimitive)?.intOrNull ?: 0
            // never hand out an id colliding with a laid-out tab
            ChatTabs(tabs, active, maxOf(next, tabs.maxOf { it.id } + 1))
        }.getOrNull()
    }
}

/**
 * Tears a tab's panes off into a window of their own; null where none is
 * provided.
 */
val LocalTearOffTab = staticCompositionLocalOf<((ChatPanes) -> Unit)?> { null }
