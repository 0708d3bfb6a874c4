/*
 * Offers two ways to build a (ReplyRef) -> Unit from the same eight pieces of chat-screen state.
 * One is a private class whose invoke calls openReply; the other is openReplyAction, which returns
 * a lambda calling chatScreenBodyOpenReply. Both capture the state holders themselves, so no value
 * is read when the callback is built.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ReplyRef

import kotlinx.coroutines.CoroutineScope

private class OpenReplyAction(
    private val scope: CoroutineScope,
    private val latestReversed: State<List<ChatItem>>,
    private val controller: ChatController,
    private val bottomFollow: ChatBottomFollow,
    private val listState: LazyListState,
    private val userScrolled: MutableState<Boolean>,
    private val latestHead: State<Int>,
    private val highlightKey: MutableState<String?>,
) : (ReplyRef) -> Unit {
    /**
     * Passes the arguments in order with the reply last, so this order must match openReply's
     * parameter list.
     */
    override fun invoke(reply: ReplyRef) {
        openReply(
            scope, latestReversed, controller, bottomFollow, listState, userScrolled, latestHead,
            highlightKey, reply,
        )
    }
}

/**
 * Each call builds a new lambda, and named arguments keep the eight same-typed-looking parameters
 * from being swapped.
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
