/*
 * Adapts chatScreenBodyAttachmentTarget into a function object that maps each attachment handle to
 * a file target or null, using the captured message contents, client and remote files.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.contracts.AttachmentHandle
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.files.FileTarget
import com.zenmerex.app.ui.files.RemoteFiles

/**
 * Every call uses the same captured three values, so one instance serves a whole message list.
 */
class AttachmentTargetFunction(private val messageContents: SessionMessageContents, private val client: HappierClient, private val mediaFiles: RemoteFiles) :
            (AttachmentHandle) -> FileTarget? {
            override fun invoke(it: AttachmentHandle) = chatScreenBodyAttachmentTarget(messageContents, client, mediaFiles, it)
        }
