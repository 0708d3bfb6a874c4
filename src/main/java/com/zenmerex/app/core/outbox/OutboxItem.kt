/*
 * Describes one queued outbox message with its delivery, retry and scheduling fields; all
 * properties are val, so any update needs copy().
 */
package com.zenmerex.app.core.outbox

import com.zenmerex.app.core.sync.Delivery
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

data class OutboxItem(
    val localId: String,
    val sessionId: String,
    val text: String,
    val displayText: String?,
    val extraMeta: Map<String, JsonElement>,
    val delivery: Delivery,
    val createdAt: Long,
    val state: State = State.Waiting,
    val attempts: Int = 0,
    val nextAttemptAt: Long = 0,
    val error: String? = null,
    val deliverAt: Long? = null,
    val sealed: JsonObject? = null,
    val afterUsageReset: Boolean = false,
    val preparation: JsonObject? = null,
    val preparationStatus: String? = null,
    val ownedFiles: List<String> = emptyList(),
) {
    /**
     * A new item defaults to Waiting, zero attempts, nextAttemptAt of zero and no error.
     */
    enum class State{Waiting,Sending,Failed}
}
