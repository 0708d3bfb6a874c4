/*
 * Adapts attachmentTarget into a one-argument function from AttachmentHandle to FileTarget. The
 * message contents, client and remote file set are fixed at construction, and each call supplies
 * only the handle.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.contracts.AttachmentHandle
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.files.FileTarget
import com.zenmerex.app.ui.files.RemoteFiles

private class AttachmentTargetFunction(
    val messageContents: SessionMessageContents,
    val client: HappierClient,
    val mediaFiles: RemoteFiles,
) : (AttachmentHandle) -> FileTarget {
    override fun invoke(handle: AttachmentHandle): FileTarget {
        return attachmentTarget(
            messageContents, client, mediaFiles,
            handle,
        )
    }
}
