package com.zenmerex.app.ui.games.tables

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.sync.Delivery
import com.zenmerex.app.core.sync.HappierClient

/**
 * «Обсудить стол»: ставит в очередь сообщение с просьбой разобрать партию
 * и при успехе открывает чат; при ошибке показывает уведомление.
 */
suspend fun discussTable(
    table: TableItem,
    client: HappierClient,
    opponentChat: String,
    notice: MutableState<String?>,
    onOpenChat: (String) -> Unit,
) {
    val game = table.kind.title.lowercase()
    val visible = "Разбери нашу партию в $game: где был перелом?"
    // runCatching also catches cancellation, so a cancelled send shows the notice and the chat
    // stays closed.
    val result = runCatching {
        // Only the payload carries the kind and table id; visible goes separately as the last
        // argument.
        val payload = "$visible\n\n(${table.kind.title}, стол ${table.id} — game_state покажет его целиком)"
        client.enqueue(opponentChat, payload, Delivery.Queue, visible)
    }
    result.exceptionOrNull()?.let {
        notice.value = "Не отправилось — проверьте связь и попробуйте ещё раз"
    }
    // The chat opens only if enqueue returned without throwing.
    result.onSuccess { onOpenChat(opponentChat) }
}
