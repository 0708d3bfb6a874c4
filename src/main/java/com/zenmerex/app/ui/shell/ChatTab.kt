package com.zenmerex.app.ui.shell

// One Chat-tab state: this tab's pane layout. `chatsOnly` is true when no cell
// holds a [TabPages] page.
data class ChatTab(val id: Int, val panes: ChatPanes) {
    /**
     * An empty leaves list also gives true, because none() holds vacuously.
     */
    val chatsOnly: Boolean get() = panes.leaves.none { TabPages.isPage(it.chat) }
}
