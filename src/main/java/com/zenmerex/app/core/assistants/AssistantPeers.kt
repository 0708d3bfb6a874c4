package com.zenmerex.app.core.assistants

/**
 * Пункт подсказки о переписке с другими ассистентами: писать им можно только через
 * `assistant_message_send`/`_reply`, сам текст хода им не уходит.
 */
internal object AssistantPeers {
    /**
     * Peers receive only what these two tools send, never the turn text.
     */
    const val BULLET: String =
        ("- Другому ассистенту пиши инструментом `assistant_message_send`, на его сообщение" +
            " отвечай `assistant_message_reply`: сам текст хода ему не уходит.")
}
