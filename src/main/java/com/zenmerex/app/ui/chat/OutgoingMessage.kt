package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.AttachmentRef
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.sync.Delivery
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.model.Replies
import com.zenmerex.app.core.outbox.OutboxItem

/** A message queued for sending, with its delivery state. */
data class OutgoingMessage(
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
            it.sizeBytes, localPath = it.file.path) }

    /** Where the message stands among the chat's sends: its delivery time when scheduled. */
    val sortAtMillis: Long get() = deliverAt ?: createdAt
}

/**
 * Compose text -> outbox record: the agent-facing text (reply framing folded in), the
 * display text for own echoes, and the reply marker in `meta`.
 */
fun OutgoingMessage.toOutboxItem(
    sessionId: String,
    uploaded: List<HappierClient.UploadedFile> = emptyList(),
): OutboxItem {
    // Local copy so the null checks below smart-cast.
    val replyTo = replyTo
    val said = if (replyTo != null) Replies.agentText(replyTo, text) ?: text else text
    // Blank parts are dropped so an attachment-only message has no leading blank lines.
    val body = if (uploaded.isEmpty()) said else listOf(said, HappierClient.attachmentsBlock(uploaded))
        .filter { it.isNotBlank() }
        .joinToString("\n\n")
    // Null when the body is exactly the typed text; toOutgoingMessage then falls back to text.
    val display = if (uploaded.isEmpty() && replyTo == null) null else text
    // The reply marker is added last, so on a key clash it wins over skills and attachment meta.
    val meta = HappierClient.withSkills(if (uploaded.isEmpty()) emptyMap() else HappierClient.attachmentsMeta(uploaded), skills) +
        if (replyTo != null) mapOf("homeagentReplyToV1" to Replies.meta(replyTo)) else emptyMap()
    return OutboxItem(
        localId = localId,
        sessionId = sessionId,
        text = body,
        displayText = display,
        extraMeta = meta,
        delivery = delivery,
        createdAt = createdAt,
        deliverAt = deliverAt,
        afterUsageReset = afterUsageReset,
    )
}
