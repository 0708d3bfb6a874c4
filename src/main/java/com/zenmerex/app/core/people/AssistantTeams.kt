package com.zenmerex.app.core.people

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** «Команда ассистента» — блок формы ассистента на стороне телефона. */
object AssistantTeams {
    const val CONNECT = "zenmerex.team.v1.connect"
    const val FACE = "zenmerex.team.v1.face"

    /** Таймаут подключения команды. */
    const val CONNECT_TIMEOUT_MS = 240_000L

    /** Разбор ответа `…connect`: подключённый бот. */
    data class Connected(val id: String, val key: String?, val claim: String? = null)

    /**
     * Returns only when "ok" is true and bot.id is present; key and claim may be null. Any other
     * reply throws with a user-facing message.
     */
    fun connected(r: JsonElement?): Connected {
        if (get(r, "ok").getBool() == true) {
            val id = get(get(r, "bot"), "id").getStr()
            if (id != null) return Connected(
                id,
                get(get(r, "bot"), "key").getStr(),
                get(get(r, "bot"), "claim").getStr(),
            )
        }
        /**
         * Also reached when ok is true but bot.id is missing; with no errorCode that is reported
         * as an outdated computer.
         */
        val code = get(r, "errorCode").getStr()
        // Текст ошибки с компьютера, пустой не считается
        val why = get(r, "error").getStr()?.takeIf { it.isNotBlank() }
        throw IllegalStateException(
            when (code) {
                "assistant-limit" -> "На сервере уже 20 ваших ассистентов в группах — больше пока нельзя"
                "unsupported", "invite_failed" -> why
                    ?: "Компьютер ассистента не подключил его"
                null -> "Компьютер ассистента не ответил — обновите ZenmeRex на нём"
                else -> "Компьютер ассистента не подключил его: " + (why ?: code)
            },
        )
    }

    /**
     * Ассистенты, чей бот ещё НЕ в друзьях, а также ассистенты без бота.
     * Пустой список = команду подключать не к чему.
     */
    fun toConnect(all: List<Assistants.Assistant>, settings: JsonObject?, friends: Set<String>): List<Assistants.Assistant> =
        all.filter {
            // Бот ассистента ищется по его avatarKey.
            val bot = Assistants.avatarKey(it.session)?.let { k -> People.myAssistantBot(settings, k) }
            // No avatarKey or no bot in settings keeps the assistant, so it is still offered for
            // connecting.
            bot == null || bot !in friends
        }
}
