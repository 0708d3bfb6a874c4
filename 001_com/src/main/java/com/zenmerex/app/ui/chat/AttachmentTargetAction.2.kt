package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.contracts.AttachmentHandle
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.files.FileTarget
import com.zenmerex.app.ui.files.RemoteFiles

/** Resolves an attachment to its file target. */
internal class AttachmentTargetAction(
    private val messageContents: SessionMessageContents,
    private val client: HappierClient,
    private val mediaFiles: RemoteFiles,
) : (AttachmentHandle) -> FileTarget? {
    /**
     * The result is nullable, so callers must cope with an attachment that has no file target.
     * This class keeps no cache, so each call resolves again.
     */
    override fun invoke(handle: AttachmentHandle): FileTarget? =
        attachmentTarget(messageContents, client, mediaFiles, handle)
}
