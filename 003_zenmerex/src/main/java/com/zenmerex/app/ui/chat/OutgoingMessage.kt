/*
 * Converts between the composer's OutgoingMessage and the stored OutboxItem in both directions.
 * Sending folds reply framing and an attachments block into the agent text, keeping the typed text
 * as display text. Reading back prefers that display text and reparses reply, forward and
 * attachment markers from the same meta map.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.AttachmentRef
import com.zenmerex.app.core.model.Forwards
import com.zenmerex.app.core.model.Replies
import com.zenmerex.app.core.outbox.OutboxItem
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.serialization.json.JsonObject

/**
 * Compose text -> outbox record: the agent-facing text (reply framing folded in), the
 * display text for own echoes, and the reply marker in `meta`.
 */
fun OutgoingMessage.toOutboxItem(
    sessionId: String,
    uploaded: List<HappierClient.UploadedFile> = emptyList(),
): OutboxItem {
    val replyTo = replyTo
    // If Replies.agentText returns null, the typed text is sent unchanged.
    val said = if (replyTo != null) Replies.agentText(replyTo, text) ?: text else text
    // Blank parts are dropped, so an empty message with uploads sends only the attachments block,
    // with no leading separator.
    val body = if (uploaded.isEmpty()) said else listOf(said, HappierClient.attachmentsBlock(uploaded))
        .filter { it.isNotBlank() }
        .joinToString("\n\n")
    // Null whenever the body equals the typed text, so the bubble then shows the body itself.
    val display = if (uploaded.isEmpty() && replyTo == null) null else text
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

/** Outbox record -> transcript bubble. */
fun OutboxItem.toOutgoingMessage(): OutgoingMessage = OutgoingMessage(
    localId = localId,
    text = displayText ?: text,
    attachments = emptyList(),
    createdAt = createdAt,
    state = when (state) {
        OutboxItem.State.Waiting -> "waiting"
        // A Sending item that still has preparation set shows as uploading.
        OutboxItem.State.Sending -> if (preparation != null) "uploading" else "sending"
        OutboxItem.State.Failed -> "failed"
    },
    error = error ?: preparationStatus,
    delivery = delivery,
    deliverAt = deliverAt,
    afterUsageReset = afterUsageReset,
    replyTo = Replies.parse(JsonObject(extraMeta)),
    forward = Forwards.parse(JsonObject(extraMeta)),
    attachment = AttachmentRef.parse(JsonObject(extraMeta)),
)
