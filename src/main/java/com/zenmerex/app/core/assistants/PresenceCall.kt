package com.zenmerex.app.core.assistants

/**
 * A session calling for the owner: why, and when.
 */
data class PresenceCall(val sessionId: String, val reason: String, val at: Long)
