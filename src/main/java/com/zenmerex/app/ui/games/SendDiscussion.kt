/*
 * Builds a chat message that asks for an analysis of the game, appends the game's kind title and
 * id, and queues it with client.enqueue. If the call throws, notice is set; otherwise onOpenChat
 * opens the chat.
 */
package com.zenmerex.app.ui.games

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.games.GameItem
import com.zenmerex.app.core.sync.Delivery
import com.zenmerex.app.core.sync.HappierClient

/** Отправляет в чат просьбу разобрать партию; при успехе открывает этот чат,
 *  при ошибке показывает уведомление.
 */
internal suspend fun sendDiscussion(
    client: HappierClient,
    chat: String,
    game: GameItem,
    notice: MutableState<String?>,
    onOpenChat: (String) -> Unit,
) {
    val question = "Разбери нашу партию: где был перелом?"
    val text = "$question\n\n(${game.kind.title}, партия ${game.id} — game_state покажет её целиком)"
    // The bare question is passed on its own, apart from the full text.
    runCatching { client.enqueue(chat, text, Delivery.Queue, question) }
        .onFailure { notice.value = "Не отправилось — проверьте связь и попробуйте ещё раз" }
        .onSuccess { onOpenChat(chat) }
}
