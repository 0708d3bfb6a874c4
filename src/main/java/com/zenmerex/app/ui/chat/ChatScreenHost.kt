package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.Transcript

/** Callbacks/flags a host screen supplies to [ChatScreen]. */
class ChatScreenHost(
    /** Hide the jump-to-present + follow-tail buttons. */
    val compact: Boolean = false,
    /** Still on this conversation, read at completion time. */
    val onScreen: () -> Boolean,
    /** The loaded snapshot + item is the one the user entered. */
    val historyReady: (Transcript, SessionInfo, List<ChatItem>) -> Boolean,
    val onRead: suspend (String, Long) -> Unit,
    /** Mic mounts only when non-null. */
    val onMic: (() -> Unit)? = null,
    /** Drop the viewport cap. */
    val wholeTail: Boolean = false,
    /** Focus to move to the input when a speaker button is pressed. Null = leave focus alone. */
    val inputFocus: FocusRequester? = null,
    /** Runs BEFORE the speaker acts, e.g. so hosts can release their typing focus. */
    val beforeSpeak: () -> Unit = {},
    /** Immediate "loading..." sink for pending reads. */
    val onReadPending: (String, Long) -> Unit = { _, _ -> },
    /** Optional header at the TOP of the list that scrolls away with the content. */
    val header: (@Composable ColumnScope.() -> Unit)? = null,
)
