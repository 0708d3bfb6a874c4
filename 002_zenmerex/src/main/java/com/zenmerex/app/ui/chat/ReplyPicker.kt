/*
 * Wraps the fourteen chat-state values that pickReply needs into a callback that takes only a
 * direction flag. messageContents and agentName are fixed when the picker is built. The reply,
 * list, session and settings state arrive as State or MutableState holders, so later reads see
 * their current contents.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.SessionMessageContents
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/** Hands a pick to [pickReply] together with the chat's state. */
private class ReplyPicker(
    private val scope: CoroutineScope,
    private val controller: ChatController,
    private val latestReversed: State<List<ChatItem>>,
    private val replyNow: State<ReplyRef?>,
    private val messageContents: SessionMessageContents,
    private val agentName: String,
    private val pickedKey: MutableState<String?>,
    private val listState: LazyListState,
    private val latestHead: State<Int>,
    private val bottomFollow: ChatBottomFollow,
    private val sessions: State<Map<String, SessionInfo>>,
    private val accountSettings: State<JsonObject>,
    private val userScrolled: MutableState<Boolean>,
    private val highlightKey: MutableState<String?>,
) : (Boolean) -> Boolean {
    /**
     * The direction flag goes last, and pickReply's Boolean result is returned unchanged, so what
     * it means for the caller is decided inside pickReply.
     */
    override fun invoke(forward: Boolean) =
        pickReply(
            scope,
            controller,
            latestReversed,
            replyNow,
            messageContents,
            agentName,
            pickedKey,
            listState,
            latestHead,
            bottomFollow,
            sessions,
            accountSettings,
            userScrolled,
            highlightKey,
            forward,
        )
}
