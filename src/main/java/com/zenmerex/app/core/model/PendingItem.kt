package com.zenmerex.app.core.model

import kotlinx.serialization.json.JsonObject

/** Item waiting to be sent; the stored record is kept in `raw`. */
data class PendingItem(
    val localId: String,
    val text: String,
    val requestedAction: String?,
    val status: String,
    val deliveryStatus: String?,
    val deliveryBlockedReason: String?,
    val position: Long,
    val createdAt: Long,
    val discarded: Boolean,
    val raw: JsonObject?,
) {
    /** Attachment refs parsed from the `meta` entry of `raw`. */
    val attachments: List<AttachmentRef>
        get() = AttachmentRef.parse(raw.get("meta"))
}
