/*
 * Restores one trashed memory through ForgetMemory.restoreMemory, passing the batch from its
 * Trashed record.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.memory.ForgetMemory
import com.zenmerex.app.core.sync.HappierClient

suspend fun restoreMemoryTrashed(
    mid: String?,
    client: HappierClient,
    sid: String,
    slug: String,
    t: ForgetMemory.Trashed,
    m: ForgetMemory.TrashedMemory
): String? = when {
    // A null machine id returns this message, and the client is never called.
    mid == null -> "Компьютер ассистента не найден"
    else -> ForgetMemory.restoreMemory(
        client,
        mid,
        sid,
        t.batch,
        m,
        slug
    )
}
