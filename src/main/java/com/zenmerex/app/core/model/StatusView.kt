/*
 * Immutable snapshot of a chat's status; every other field has a default, so callers pass only
 * what applies.
 */
package com.zenmerex.app.core.model

data class StatusView(val status: ChatStatus, val assignedBy: String? = null, val lit: Boolean = false,
                      val queued: Int = 0, val pausedUntil: Long? = null,
                      val wakeAt: Long? = null,
                      val waitsForAssistant: Boolean = false,
                      val asksPermission: Boolean = false,
                      val background: Int = 0) {
    /**
     * Depends only on assignedBy being non-null.
     */
    val isAssignment: Boolean get() = assignedBy != null
}
