/*
 * Adapts openReply into a callback that takes a ReplyRef. It captures the messages, feed items,
 * bottom-follow state, coroutine scope, list scroll state and chat UI that openReply needs.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.lazy.LazyListState
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.people.People
import com.zenmerex.app.ui.chat.ChatBottomFollow
import kotlinx.coroutines.CoroutineScope

internal class OpenReplyAction(
    private val messages: List<People.Message>,
    private val feed: List<PeopleFeed.Item>,
    private val bottomFollow: ChatBottomFollow,
    private val scope: CoroutineScope,
    private val list: LazyListState,
    private val ui: PeopleChatUi,
) : (ReplyRef) -> Unit {
    /**
     * Each call passes the captured values unchanged, with the given reference last.
     */
    override fun invoke(reply: ReplyRef) =
        openReply(messages, feed, bottomFollow, scope, list, ui, reply)
}
