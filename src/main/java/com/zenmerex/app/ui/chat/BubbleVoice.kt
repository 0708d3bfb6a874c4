package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.player.PlayItem

/**
 * A voice row's content: the [item] to play, the [queue] it plays within (just the item by
 * default), the row's actions, and whether playback is [enabled].
 */
class BubbleVoice(
  val item: PlayItem,
  val queue: () -> List<PlayItem> = { listOf(item) },
  val actions: List<MessageAction> = emptyList(),
  val enabled: Boolean = true,
)
