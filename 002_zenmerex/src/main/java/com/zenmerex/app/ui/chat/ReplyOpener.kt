/*
 * Wraps the open chat's scroll, list and highlight state into one ReplyRef callback, so a tap only
 * has to supply the ref; every call passes the same captured objects, with the ref last, to
 * openReply.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ReplyRef
import kotlinx.coroutines.CoroutineScope

/** Hands a tapped reply ref to [openReply] together with the chat's state. */
private class ReplyOpener(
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
     * The State and MutableState holders are passed as they are, not copied out as values, so
     * nothing read through them is fixed at construction time.
     */
    override fun invoke(rr: ReplyRef) =
        openReply(
            scope,
            latestReversed,
            controller,
            bottomFollow,
            listState,
            userScrolled,
            latestHead,
            highlightKey,
            rr,
        )
}
