/*
 * Restores one memory from a trashed batch through ForgetMemory, using the batch id and the
 * session id.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.memory.ForgetMemory

class ChatForgetRestore(
    private val mid: String?,
    private val client: com.zenmerex.app.core.sync.HappierClient,
    private val sid: String
) {
    suspend operator fun invoke(t: ForgetMemory.Trashed, m: ForgetMemory.TrashedMemory): String? {
        // When mid is null, nothing is sent and a fixed message is returned.
        if (mid == null) { return "Компьютер ассистента не найден" }
        return ForgetMemory.restoreMemory(client, mid, sid, t.batch, m)
    }
}
