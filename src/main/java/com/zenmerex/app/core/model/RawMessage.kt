package com.zenmerex.app.core.model

import kotlinx.serialization.json.JsonObject

/**
 * Message row as received; `body` is left as raw JSON for downstream interpretation.
 * `rowRevision` may be absent.
 */
data class RawMessage(
    val id: String,
    val seq: Long,
    val localId: String?,
    val role: String?,
    val createdAt: Long,
    val updatedAt: Long,
    val body: JsonObject?,
    val rowRevision: Long? = null,
)
