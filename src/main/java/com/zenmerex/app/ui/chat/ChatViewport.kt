/*
 * Bundles a viewport's size, edge paddings, a count and its visible rows.
 */
package com.zenmerex.app.ui.chat

internal data class ChatViewport(
    val width: Int,
    val height: Int,
    val beforePadding: Int,
    val afterPadding: Int,
    val count: Int,
    val rows: List<VisibleChatRow>,
)
