package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.core.model.MessagePresentation
import com.zenmerex.app.core.model.RawMessage

/**
 * Краткая выжимка последней реплики в чате ассистента: ответ ассистента
 * или сообщение пользователя.
 */
data class AssistantPreview(
    val text: String,
    /** Сообщение самого пользователя. */
    val mine: Boolean = false,
    /** Имя отправителя, если сообщение прислал кто-то другой; для ответа ассистента пусто. */
    val from: String? = null,
    /** Время ответа ассистента; заполняется только в [answerOf]. */
    val at: Long = 0,
) {
    companion object {
        const val ROWS = 30

        private const val MAX = 240

        /**
         * Последняя реплика в ленте: ответ ассистента без адресата или
         * сообщение пользователя (текст либо имя первого вложения).
         */
        fun of(rows: Collection<RawMessage>): AssistantPreview? {
            // Items are scanned newest-first, so the first qualifying item is the latest reply and
            // older items are never read.
            for (item in ChatNormalizer.normalize(rows.toList()).asReversed()) {
                when (item) {
                    is ChatItem.User -> (line(item.text) ?: item.attachments.firstOrNull()?.name)?.let {
                        // A user item with a sender is someone else's message, and its name falls
                        // back to the title. An item with neither text nor an attachment is
                        // skipped.
                        item.from?.let { f -> return AssistantPreview(it, from = f.name ?: f.title) }
                        // Своё сообщение.
                        return AssistantPreview(it, mine = true)
                    }
                    // Реплики, адресованные кому-то, пропускаем.
                    is ChatItem.AgentText -> if (item.to == null) line(item.text)?.let { return AssistantPreview(it) }
                    else -> Unit
                }
            }
            // Also reached when rows is empty.
            return null
        }

        /** Последний ответ ассистента без адресата, со временем его создания. */
        fun answerOf(rows: Collection<RawMessage>): AssistantPreview? {
            for (item in ChatNormalizer.normalize(rows.toList()).asReversed()) {
                if (item is ChatItem.AgentText && item.to == null) {
                    // An answer whose preview comes out null is skipped, so an older answer may be
                    // returned.
                    val text = line(item.text) ?: continue
                    return AssistantPreview(text, at = item.createdAt)
                }
            }
            return null
        }

        private fun line(text: String): String? =
            MessagePresentation.preview(text, MAX)

        /** Текст без разметки. */
        fun unmark(md: String): String = MessagePresentation.plainWords(md)
    }
}
