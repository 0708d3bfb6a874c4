package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.files.FileTarget
import com.zenmerex.app.ui.files.RemoteFiles

/**
 * An attachment's download target, resolved from the message contents, the client
 * and the media files.
 */
private class AttachmentTarget(
    private val messageContents: SessionMessageContents,
    private val client: HappierClient,
    private val mediaFiles: RemoteFiles,
) : (com.zenmerex.app.core.contracts.AttachmentHandle) -> FileTarget? {
    override fun invoke(handle: com.zenmerex.app.core.contracts.AttachmentHandle): FileTarget? =
        attachmentTarget(messageContents, client, mediaFiles, handle)
}
