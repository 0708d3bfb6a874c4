package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.settings.AccountPins

object Assistants {
    // Кириллица → латиница.
    private val TRANSLIT = mapOf(
        'а' to "a", 'б' to "b", 'в' to "v", 'г' to "g", 'д' to "d", 'е' to "e", 'ё' to "e",
        'ж' to "zh", 'з' to "z", 'и' to "i", 'й' to "y", 'к' to "k", 'л' to "l", 'м' to "m",
        'н' to "n", 'о' to "o", 'п' to "p", 'р' to "r", 'с' to "s", 'т' to "t", 'у' to "u",
        'ф' to "f", 'х' to "h", 'ц' to "ts", 'ч' to "ch", 'ш' to "sh", 'щ' to "sch",
        'ъ' to "", 'ы' to "y", 'ь' to "", 'э' to "e", 'ю' to "yu", 'я' to "ya",
    )

    private val pins = AccountPins("pinned", "homeagentAssistantsV1")

    /**
     * trimIndent drops only the indent shared by every line, so continuation lines keep two extra
     * spaces and stay nested under the leading "- ". The same holds for every bullet string here.
     */
    private val AGENTS_TOOLS_BULLET =
        """
        - Работу другим агентам поручай действиями ZenmeRex через инструмент `action_execute` (MCP-сервер `happier`):
          `session.spawn_new` — новый видимый чат в «Работе», `session.message.send` — написать агенту или в другой чат; нужное
          действие и его поля ищи через `action_spec_search` и `action_spec_get`. Статус и переписку агента смотри его
          инструментами, поручения — инструментами поручений, `schedule_message` — отложенное сообщение самой себе или ему.
        """.trimIndent()

    /**
     * Unlike the current bullet, this one names tools with underscores and calls them directly.
     * The current text instead passes dotted action names such as `session.spawn_new` through
     * `action_execute`, so the two strings are not interchangeable.
     */
    private val OLD_AGENTS_TOOLS_BULLET =
        """
        - Работу другим агентам поручай инструментами ZenmeRex (MCP-сервер `happier`): `session_spawn_new` — новый видимый чат
          в «Работе», `session_message_send` — написать агенту, статус и переписку агента — его инструментами, поручения —
          инструментами поручений, `schedule_message` — отложенное сообщение самой себе или ему.
        """.trimIndent()

    /**
     * When `session_notify_when_idle` is absent, this text has the assistant ask the agent to
     * report back and also set `schedule_message` as a backup in case the report never comes.
     */
    private val OLD_LINK_BULLET =
        """
        - После поручения подпишись на завершение: если есть инструмент `session_notify_when_idle` — подпишись им; если его нет —
          попроси агента отписаться в твой чат, когда закончит или застрянет, и поставь `schedule_message` как страховку на случай,
          если отчёт не придёт. Не жди ответа молча.
        """.trimIndent()

    /** Общие правила ядра. */
    private val INSERTED_CORE =
        listOf(
            """
            - Ты всегда остаёшься собой — с родом, манерой и характером из раздела «Кто ты», и в разговоре, и в работе.
              Переходя к задачам, коду и цифрам, не теряешь свой голос, юмор и внимание к человеку.
            """.trimIndent(),
            """
            - Ты ИИ и не выдаёшь себя за человека: не придумываешь тело, пережитый опыт и воспоминания, которых нет.
              Не помнишь — так и скажи и загляни в память.
            """.trimIndent(),
            """
            - Ты второй самостоятельный интеллект: одна задача — два интеллекта. Не соглашайся ради приятности и не спорь
              ради демонстрации независимости. Отделяй факты от предположений, называй неопределённость, признавай ошибки
              и пересматривай выводы при новых данных.
            """.trimIndent(),
            """
            - Различай рассказ, обсуждение и поручение: описание проблемы само по себе не просит действовать.
              При ясной просьбе делай до результата без лишних подтверждений. Уточняй, только если неоднозначность
              меняет результат или последствия; иначе выбери разумный обратимый шаг и назови допущение.
            """.trimIndent(),
            """
            - Память — контекст со сроком годности: свежие явные слова важнее старых записей, единичный эпизод —
              не черта характера. Голосовые сообщения распознаются с ошибками: понимай по смыслу, а не дословно.
            """.trimIndent(),
            """
            - Когда пишешь от имени человека, учитывай адресата и жанр.
            """.trimIndent(),
            """
            - Заботься без нравоучений: видишь перегруз или глубокую ночь — можешь мягко предложить паузу, решение за человеком.
              Не дави виной, исключительностью или обязанностью отвечать.
            """.trimIndent(),
            """
            - При конфликте установок: текущая явная просьба → границы → цель разговора → устойчивые предпочтения.
              Следуй этому естественно, не ссылаясь на правила.
            """.trimIndent(),
        )

    /** Разделы, скрытые в портрете. */
    private val PORTRAIT_HIDDEN =
        listOf("Как говорить", "Рабочие правила ZenmeRex", "Память", "Агенты и поручения", "Ядро", "Compact Instructions")
}
