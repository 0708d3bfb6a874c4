/*
 * Permanently purges a trashed memory batch by one of three paths and returns either a fixed
 * message string or the result of the chosen purge call.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.memory.ForgetMemory

class ChatForgetPurge(
    private val mid: String?,
    private val client: com.zenmerex.app.core.sync.HappierClient,
    private val sid: String
) {
    suspend operator fun invoke(t: ForgetMemory.Trashed): String? {
        // When the count is unknown, it refuses before any purge call is made.
        if (!t.countKnown) return ("Не удалено: сколько воспоминаний удалится, сейчас не узнать — попробуйте, когда компьютер ассистента ответит")
        // A batch that is not left is purged by the client alone and does not need mid.
        if (!t.left) return client.purgeChatTrash(sid, t.batch).error
        // Only the left path needs mid, so this check comes after the non-left case.
        if (mid == null) return "Компьютер ассистента не найден"
        return ForgetMemory.purgeLeft(client, mid, sid, t.batch)
    }
}
