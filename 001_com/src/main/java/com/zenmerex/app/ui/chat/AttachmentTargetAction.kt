/*
 * Turns attachmentTarget into a function from an AttachmentHandle to a FileTarget. The message
 * contents, client and remote media files are fixed when the object is built, and each call
 * supplies only the attachment.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.contracts.AttachmentHandle
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.files.FileTarget
import com.zenmerex.app.ui.files.RemoteFiles

private class AttachmentTargetAction(
    private val messageContents: SessionMessageContents,
    private val client: HappierClient,
    private val mediaFiles: RemoteFiles,
) : (AttachmentHandle) -> FileTarget {
    override fun invoke(attachment: AttachmentHandle): FileTarget =
        attachmentTarget(messageContents, client, mediaFiles, attachment)
}
