/*
 * Builds a Boolean-to-Boolean callback that hands each argument to chatScreenBodyPickReply,
 * together with the captured scope, controller, list state and chat state holders.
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

/**
 * The lambda captures the State and MutableState holders themselves, not their values, so each
 * call passes the same holders and the callee reads or writes their current contents; the returned
 * Boolean is whatever chatScreenBodyPickReply gives back for that value.
 */
internal fun pickReplyAction(
    scope: CoroutineScope,
    controller: ChatController,
    latestReversed: State<List<ChatItem>>,
    replyNow: State<ReplyRef?>,
    messageContents: SessionMessageContents,
    agentName: String,
    pickedKey: MutableState<String?>,
    listState: LazyListState,
    latestHead: State<Int>,
    bottomFollow: ChatBottomFollow,
    sessions: State<Map<String, SessionInfo>>,
    accountSettings: State<JsonObject?>,
    userScrolled: MutableState<Boolean>,
    highlightKey: MutableState<String?>,
): (Boolean) -> Boolean = { value ->
    chatScreenBodyPickReply(
        scope = scope,
        controller = controller,
        latestReversed = latestReversed,
        replyNow = replyNow,
        messageContents = messageContents,
        agentName = agentName,
        pickedKey = pickedKey,
        listState = listState,
        latestHead = latestHead,
        bottomFollow = bottomFollow,
        sessions = sessions,
        accountSettings = accountSettings,
        userScrolled = userScrolled,
        highlightKey = highlightKey,
        value = value,
    )
}
