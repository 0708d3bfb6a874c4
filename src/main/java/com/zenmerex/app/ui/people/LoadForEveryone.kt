package com.zenmerex.app.ui.people

import androidx.compose.runtime.ProduceStateScope
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient

/**
 * Загружает данные «удалить у всех» для одного сообщения. Серверную проверку
 * выполняем ТОЛЬКО для своих сообщений в группах; для остальных значение не меняется.
 */
internal suspend fun ProduceStateScope<ForEveryone?>.loadForEveryone(
    group: Boolean,
    m: People.Message,
    client: HappierClient,
    sessionId: String,
) {
    // Only your own messages in a group trigger a server call. For any other message the produced
    // value stays as it was.
    if (group && m.mine) {
        val allowed = client.allowedForEveryone(sessionId, listOf(m.id))
        value = forEveryone(group, true, allowed, m.id, true)
    }
}
