package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.AttachmentRef
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.sync.Delivery
import com.zenmerex.app.core.sync.HappierClient

/** A message queued for sending, with its delivery state. */
internal data class OutgoingMessage(
    val localId: String,
    val text: String,
    val attachments: List<AttachmentDraft>,
    val createdAt: Long,
    val state: String,
    val error: String? = null,
    val delivery: Delivery,
    val skills: List<HappierClient.Skill> = emptyList(),
    val deliverAt: Long? = null,
    val afterUsageReset: Boolean = false,
    val replyTo: ReplyRef? = null,
    val forward: ForwardRef? = null,
    val uploadedAttachments: List<AttachmentRef> = emptyList(),
) {
    /** Refs built from the local attachment drafts, or the already-uploaded
     *  refs when there are no drafts. */
    val attachmentRefs: List<AttachmentRef>
        get() = if (attachments.isEmpty()) uploadedAttachments
        else attachments.map { AttachmentRef(it.name, null, it.mimeType,
            it.sizeBytes, filePath = it.file.path) }
}
