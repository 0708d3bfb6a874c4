/*
 * Wraps openReply as a function taking a ReplyRef. It captures the scope, controller, list state,
 * bottom-follow helper, and the reversed-item, head, scroll-flag and highlight holders.
 * userScrolled and highlightKey are passed as MutableState, so openReply can change them for the
 * screen that owns them.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ReplyRef

import kotlinx.coroutines.CoroutineScope

private class OpenReplyFunction(
    val scope: CoroutineScope,
    val latestReversed: State<List<ChatItem>>,
    val controller: ChatController,
    val bottomFollow: ChatBottomFollow,
    val listState: LazyListState,
    val userScrolled: MutableState<Boolean>,
    val latestHead: State<Int?>,
    val highlightKey: MutableState<String?>,
) : (ReplyRef) -> Unit {
    override fun invoke(reply: ReplyRef) {
        openReply(
            scope, latestReversed, controller, bottomFollow, listState, userScrolled,
            latestHead, highlightKey,
            reply,
        )
    }
}
