package com.zenmerex.app.ui.shell

/** One pane — a chat placement. */
data class PaneLeaf(override val id: Int, val chat: String) : PaneNode
