package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.AttachmentRef
import com.zenmerex.app.core.sync.HappierClient

/** Copies attachment [att] of chat [sessionId] from the chat's machine into a temporary file. */
internal suspend fun HappierClient.bringAttachment(sessionId: String, att: AttachmentRef): AgentForwardFiles.Fetched =
    ForwardFileFetch.file(this, sessionId, att)
