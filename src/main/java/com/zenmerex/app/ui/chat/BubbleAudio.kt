/*
 * Pairs an audio bubble's playable item with a play queue that is built only when its function is
 * called.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.player.PlayItem

class BubbleAudio(
    val item: PlayItem,
    val queue: () -> List<PlayItem>,
    val size: Long,
    val actions: List<MessageAction> = emptyList(),
    val enabled: Boolean = true,
    val detail: String? = null,
)
