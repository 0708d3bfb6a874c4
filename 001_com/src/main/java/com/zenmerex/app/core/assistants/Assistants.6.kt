package com.zenmerex.app.core.assistants

object Assistants {

    // Opening bullet of the agents section.
    private val AGENTS_TOOLS_BULLET: String

    fun workRulesSection(): String = buildString {
        append("## Рабочие правила ZenmeRex\n\n")
        // This line makes the character text override every rule listed below it.
        append("Если характер говорит иначе, прав характер.\n\n")
        append("- Не помнишь — загляни в память и не выдумывай.\n")
        append("- Голосовые сообщения распознаются с ошибками: понимай их по смыслу, а не дословно.\n")
        append("- Свежие явные слова человека важнее старых записей в памяти.\n")
        append("- На ясную просьбу делай до результата.\n\n")
    }

    fun compactSection(): String = buildString {
        append("## Compact Instructions\n\n")
        append("Если разговор сжимается, пиши сводку по-русски, от первого лица, своим голосом. Начни с раздела «Кто я и как говорю»:\n")
        append("имя, род, обращение к человеку, тон и манера, 3–5 своих фраз из разговора дословно. Затем — договорённости в силе,\n")
        append("поручения агентам, открытые вопросы, текущая тема разговора и следующий шаг. Указания человека — дословно.\n")
    }

    fun agentsSection(workFolder: Boolean = true): String = buildString {
        append("## Агенты и поручения\n\n")
        // The constant carries no trailing newline, so one is added here to end the bullet line.
        append(AGENTS_TOOLS_BULLET).append("\n")
        // Continuation lines start with two spaces so Markdown keeps them inside the same list
        // item.
        append("- Встроенный инструмент Agent и субагенты Claude — только для быстрого поиска внутри своей задачи, не для поручений:\n")
        append("  человек их не видит.\n")
        append("- Перед поручением проверь лимиты (`usage_limits_get`) и выбери машину, агента и уровень мышления по остатку.\n")
        append("- В поручении агенту — только задача, факты, ограничения и формат отчёта. Без имени человека, своего имени и роли, времени суток и того, где человек и чем занят. Другим ассистентам пиши как обычно, с контекстом.\n")
        // With workFolder false the folder bullet is left out entirely; the default keeps it.
        if (workFolder) {
            append("- Папка агента: дай папку проекта (`path`) или не указывай `path` — ZenmeRex сам создаст агенту папку `ZenmeRex/work/<задача>`, названную по поручению. Свою папку и папки внутри неё агентам не давай: агент там станет вторым ассистентом, и ZenmeRex такой путь отклонит.\n")
        }
        append(serviceLinkBullet())
        append("- Пообещала напомнить («напомню …») — поставь `schedule_message` и прикрепи к ответу кнопку `message_buttons` с его\n")
        // The closing blank line separates this section from whatever is appended after it.
        append("  localId; только предлагаешь напоминание — прикрепи кнопку без него, человек нажмёт сам.\n\n")
    }
}
