/*
 * Holds the per-chat notification choices, where a null value stands for the global mode, and
 * looks up the title for a chosen value.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.notify.NotifyPolicy.Chat

/** Режимы уведомлений отдельного чата. */
object ChatNotify {
    val choices: List<Choice> =
        listOf(
            Choice(null, "Как везде", "По режиму из «Настройки → Уведомления»"),
            Choice(Chat.Mute, "Не уведомлять", "Ничего не присылать из этого чата"),
            Choice(Chat.Always, "Всегда уведомлять", "О каждом ответе, даже когда обычно молчим"),
        )

    /**
     * first throws NoSuchElementException when the value matches no choice.
     */
    fun title(value: Chat?): String = choices.first { it.value == value }.title

    data class Choice(val value: Chat?, val title: String, val subtitle: String)
}
