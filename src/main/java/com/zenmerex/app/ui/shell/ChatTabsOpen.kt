package com.zenmerex.app.ui.shell

/**
 * Opening a chat into a tab. If another tab already shows the chat, that tab is
 * focused instead of duplicating the chat.
 */
object ChatTabsOpen {
    fun open(tabs: ChatTabs, tabId: Int, paneId: Int, chat: String): ChatTabs {
        // Another tab whose panes already show this chat.
        val existing = tabs.tabs.firstOrNull { tab ->
            tab.id != tabId && tab.panes.leaves.any { it.chat == chat }
        }
        // No other tab shows this chat, so the chat is placed in the given pane and that tab is
        // selected.
        if (existing == null) return tabs.updateTab(tabId) { it.withChat(paneId, chat) }.select(tabId)
        // A single-pane opener tab is closed before switching to the existing tab;
        // if it cannot be closed, the tabs stay unchanged.
        val page = tabs.tabs.firstOrNull { it.id == tabId }
        // An unknown tab id counts as not single-pane, so nothing is closed.
        val onlyPage = page != null && page.panes.leaves.size == 1
        val rest = if (onlyPage) tabs.close(tabId) ?: return tabs else tabs
        return rest.select(existing.id)
    }
}
