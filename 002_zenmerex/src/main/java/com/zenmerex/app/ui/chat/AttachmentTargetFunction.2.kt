package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.contracts.AttachmentHandle
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.files.FileTarget
import com.zenmerex.app.ui.files.RemoteFiles

/** Builds a [FileTarget] for one media [AttachmentHandle]. */
private class AttachmentTargetFunction(
    private val messageContents: SessionMessageContents,
    private val client: HappierClient,
    private val mediaFiles: RemoteFiles,
) : (AttachmentHandle) -> FileTarget {
    /**
     * Each call builds a new FileTarget for the given handle. The contents, client and mediaFiles
     * stay fixed from construction.
     */
    override fun invoke(handle: AttachmentHandle): FileTarget =
        attachmentTarget(messageContents, client, mediaFiles, handle)
}
