/*
 * A callback that takes a ReplyRef and hands it to openReply, together with the captured messages,
 * feed items, bottom-follow tracker, coroutine scope, list scroll state and UI state.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.lazy.LazyListState

import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.people.People
import com.zenmerex.app.ui.chat.ChatBottomFollow

import kotlinx.coroutines.CoroutineScope

/** Open the message a reply points at. */
private class OpenReplyAction(
    private val messages: List<People.Message>,
    private val feed: List<PeopleFeed.Item>,
    private val bottomFollow: ChatBottomFollow,
    private val scope: CoroutineScope,
    private val list: LazyListState,
    private val ui: PeopleChatUi,
) : (ReplyRef) -> Unit {
    override fun invoke(ref: ReplyRef) {
        // The captured references are fixed when the action is built, so a newer message list or
        // feed needs a new instance.
        openReply(messages, feed, bottomFollow, scope, list, ui, ref)
    }
}
