/*
 * Bundles the chat's messages, feed, bottom-follow helper, coroutine scope, list state and UI
 * state into a function object. Each call with a reply reference passes all of them, plus that
 * reference, to peopleChatContentOpenReply.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.lazy.LazyListState
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.people.People
import com.zenmerex.app.ui.chat.ChatBottomFollow
import kotlinx.coroutines.CoroutineScope

private class PeopleChatOpenReply(
    private val messages: List<People.Message>,
    private val feed: List<PeopleFeed.Item>,
    private val bottomFollow: ChatBottomFollow,
    private val scope: CoroutineScope,
    private val list: LazyListState,
    private val ui: PeopleChatUi,
) : (ReplyRef) -> Unit {
    override fun invoke(ref: ReplyRef) {
        peopleChatContentOpenReply(messages, feed, bottomFollow, scope, list, ui, ref)
    }
}
