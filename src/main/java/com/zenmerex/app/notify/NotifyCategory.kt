package com.zenmerex.app.notify

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.OwnAssistants
import kotlinx.serialization.json.JsonObject

/**
 * Категория чата/сессии для фоновых уведомлений.
 */
enum class NotifyCategory(val key: String, val title: String) {
    People("people", "Люди"),
    Assistants("assistants", "Ассистенты"),
    Work("work", "Работа");

    companion object {
        /**
         * Чат нашего ассистента → [Assistants]; чат другого человека → [People];
         * ассистент → [Assistants]; иначе → [Work]. [settings] — блок настроек,
         * из которого берутся ключи ботов; null — его ещё нет.
         */
        fun of(s: SessionInfo, settings: JsonObject? = null): NotifyCategory = when {
            // Order matters: our own assistant's chat is also a chat, so this check must come
            // before the People branch.
            com.zenmerex.app.core.people.People.isChat(s) &&
                OwnAssistants.isOwnChat(s, OwnAssistants.botKeys(settings).keys) -> Assistants
            com.zenmerex.app.core.people.People.isChat(s) -> People
            // Reached only for sessions that are not chats.
            com.zenmerex.app.core.assistants.Assistants.isAssistant(s) -> Assistants
            else -> Work
        }
    }
}
