package com.zenmerex.app.core.sync

import com.zenmerex.app.core.people.MessageChanges

/** Posts an edit to the session's message changes and parses the server's answer. */
suspend fun HappierClient.postMessageChangeEdit(context: MessageChanges.Edit): MessageChanges.EditAnswer =
    if (isPreview()) {
        // Preview mode never contacts the server.
        previewEdited(context)
    } else {
        // Shares the session endpoint used by the restored and purged posts.
        val body = post(
            "/v1/zenmerex/sessions/${context.sessionId}/message-changes",
            MessageChanges.editBody(context),
        )
        MessageChanges.parseEditAnswer(body, context)
    }
