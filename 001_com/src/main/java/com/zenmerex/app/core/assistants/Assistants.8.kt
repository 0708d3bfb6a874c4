package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.JsonObject

object Assistants {

    /** Пункт про папку агента вставляется после первой найденной опорной строки.
     *  null — пункт уже есть или опорной строки нет. */
    fun withWorkFolderBullet(text: String): String? {
        // If the text has any CRLF, the result is converted back to CRLF throughout, so mixed line
        // endings come out as all CRLF.
        val crlf = text.contains("\r\n")
        val t = text.replace("\r\n", "\n")
        val bullet = "- Папка агента: дай папку проекта (`path`) или не указывай `path` — ZenmeRex сам создаст агенту папку `ZenmeRex/work/<задача>`, названную по поручению. Свою папку и папки внутри неё агентам не давай: агент там станет вторым ассистентом, и ZenmeRex такой путь отклонит."
        // Returning null when the bullet is already present keeps repeated runs from inserting it
        // twice.
        if (bullet in t) return null
        val lines = t.split("\n")
        // Anchors are tried in list order, and the first one present wins. A line matches only
        // exactly, ignoring trailing whitespace.
        val at = listOf(
            "- В поручении агенту — только задача, факты, ограничения и формат отчёта. Без имени человека, своего имени и роли, времени суток и того, где человек и чем занят. Другим ассистентам пиши как обычно, с контекстом.",
            "- Перед поручением проверь лимиты (`usage_limits_get`) и выбери машину, агента и уровень мышления по остатку.",
        ).firstNotNullOfOrNull { a -> lines.indexOfFirst { it.trimEnd() == a }.takeIf { it >= 0 } } ?: return null
        val new = (lines.take(at + 1) + bullet + lines.drop(at + 1)).joinToString("\n")
        return if (crlf) new.replace("\n", "\r\n") else new
    }

    /**
     * Missing settings, a missing object or a missing array all give false.
     */
    fun workFolderDone(settings: JsonObject?, key: String) =
        settings.get("homeagentAssistantsV1").get("workFolderDone").getArr()
            ?.any { it.getStr() == key } ?: false

    fun withWorkFolderDone(settings: JsonObject, key: String) =
        withDone(settings, "workFolderDone", key)

    /** Сборка раннера (или машины, если раннер неизвестен): номер сборки
     *  не меньше 40, а без него — суффикс `-wN` не меньше 59. */
    fun workFolderRunner(runnerBuild: String?, machineBuild: String?): Boolean =
        (runnerBuild ?: machineBuild)?.let {
            // A parsed build number decides on its own; the `-wN` suffix is read only when it is
            // null. For example, "…-w59" passes and "…-w58" fails.
            val n = AssistantContext.runnerBuildNumber(it)
            if (n != null) n >= 40
            else (Regex("""-w(\d+)$""").find(it)?.groupValues?.get(1)?.toIntOrNull() ?: return false) >= 59
        } ?: false

    fun serviceLinkDone(settings: JsonObject?, key: String) =
        settings.get("homeagentAssistantsV1").get("serviceLinkDone").getArr()
            ?.any { it.getStr() == key } ?: false

    fun withServiceLinkDone(settings: JsonObject, key: String) =
        withDone(settings, "serviceLinkDone", key)

    /** Прежний пункт о связи, который [withServiceLink] заменяет на [serviceLinkBullet]. */
    private val OLD_LINK_BULLET: String

    fun serviceLinkBullet() = buildString {
        append("- Поручение само настраивает связь: агент получает от ZenmeRex правило (отчёт — последний ответ, вопросы — инструментом").append('\n')
        append("  вопросов, в твой чат не писать), а подписка на его завершение ставится сама — придёт строка «Агент закончил работу»").append('\n')
        append("  с первой строкой ответа, вопрос агента придёт служебным запросом или первой строкой его последнего ответа. Это видно по `zenmerexAssignment` в ответе").append('\n')
        append("  `session.spawn_new`; нет его (на машине старая версия) — подпишись `session_notify_when_idle`. Не проси агента писать").append('\n')
        append("  в твой чат. Поручение с задачей (есть `task_create` — заведи её и передай `taskId` в `session.spawn_new`) страховки").append('\n')
        append("  не требует: о сдаче, блоке и застое скажет сторож задач, срок проверки — `checkIn` задачи, при закрытии всё привязанное").append('\n')
        append("  снимется само. Без задачи страховка на случай, если отчёт не придёт, — `schedule_message`. Не жди ответа молча.").append('\n')
    }

    /** Замена прежнего пункта о связи на [serviceLinkBullet].
     *  null = прежнего пункта в тексте нет. */
    fun withServiceLink(text: String): String? {
        val crlf = text.contains("\r\n")
        val t = text.replace("\r\n", "\n")
        if (OLD_LINK_BULLET !in t) return null
        // The trailing newline is trimmed so the replaced text's own line break follows. Every
        // occurrence is replaced.
        val new = t.replace(OLD_LINK_BULLET, serviceLinkBullet().trimEnd('\n'))
        return if (crlf) new.replace("\n", "\r\n") else new
    }

    /** Вставка секции «## Агенты и поручения»: перед строкой `## Память`,
     *  а без неё — в конец текста. null = секция уже есть. */
    fun withAgentsSection(text: String, workFolder: Boolean = false): String? {
        // A heading already present, ignoring surrounding whitespace, makes the call return null,
        // so repeated runs add nothing.
        if (text.lines().any { it.trim() == "## Агенты и поручения" }) return null
        val lines = text.lines()
        val memIdx = lines.indexOfFirst { it.trim() == "## Память" }
        val section = agentsSection(workFolder)
        return if (memIdx >= 0)
            // `lines()` also splits CRLF, but the result is joined with "\n" only. When `##
            // Память` is the first line, the result starts with a newline.
            lines.take(memIdx).joinToString("\n") + "\n" +
                section + lines.drop(memIdx).joinToString("\n")
        else
            text.trimEnd() + "\n\n" + section.trimEnd() + "\n"
    }
}
