package com.zenmerex.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ReplyRef

import kotlinx.coroutines.CoroutineScope

/**
 * Builds the handler for a reply tap. It captures the State holders rather than their values, so
 * each tap works with the list and head as they are at that moment.
 */
internal fun openReplyAction(
    scope: CoroutineScope,
    latestReversed: State<List<ChatItem>>,
    controller: ChatController,
    bottomFollow: ChatBottomFollow,
    listState: LazyListState,
    userScrolled: MutableState<Boolean>,
    latestHead: State<Int>,
    highlightKey: MutableState<String?>,
): (ReplyRef) -> Unit = { ref ->
    chatScreenBodyOpenReply(
        scope = scope,
        latestReversed = latestReversed,
        controller = controller,
        bottomFollow = bottomFollow,
        listState = listState,
        userScrolled = userScrolled,
        latestHead = latestHead,
        highlightKey = highlightKey,
        ref = ref,
    )
}
