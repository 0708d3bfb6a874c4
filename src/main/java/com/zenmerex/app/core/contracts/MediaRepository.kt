/*
 * Turns attachment handles into closeable local file leases, either whole or as a thumbnail, and
 * exposes changes as a StateFlow of Long.
 */
package com.zenmerex.app.core.contracts

import kotlinx.coroutines.flow.StateFlow

interface MediaRepository {
    val changes: StateFlow<Long>

    suspend fun materialize(handle: AttachmentHandle): ActionOutcome<MediaLease>
    suspend fun thumbnail(handle: AttachmentHandle, maxEdgePx: Int): ActionOutcome<MediaLease>
    /**
     * Returns null unless an implementation overrides it.
     */
    fun mimeType(handle: AttachmentHandle): String? = null

    suspend fun invalidate(message: MessageRef)
    suspend fun invalidate(handle: AttachmentHandle)
}
