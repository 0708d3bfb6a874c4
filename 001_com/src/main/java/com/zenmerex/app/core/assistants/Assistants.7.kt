package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.str
import kotlinx.serialization.json.JsonObject

// Routines that rewrite assistant instruction text and check or mark the "done" flags
// kept in the settings.
object Assistants {

    // Пункт раздела «Агенты и поручения»: текущая и прежняя редакции шаблона.
    private val AGENTS_TOOLS_BULLET =
        """- К **«Агентам»** относятся подзадачи и другие сессии, кроме этой. Чтобы поручить агенту действие внутри текущего чата — `message_send` с `session.id = "current"` или просто продолжить в этом ответе.
  `session.started` — когда другая сессия запустила или обновила запуск; считай это событием «Агентам» и не проси пользователя найти или назвать ID сессии.
  `session.spawn` вместо старого `session_spawn` (`session_spawn_list` / `session_spawn_get` — вместо `*_status_list` / `*_status_get`): запусти новую сессию и дай ей надежду — это не чат.
  `session_spawn_new`; нет его (на машине старая версия) — подпишись `session_notify_when_idle`. Не проси агента писать"""
    private val OLD_AGENTS_TOOLS_BULLET =
        """- К **«Агентам»** относятся подзадачи и другие сессии, кроме этой. Чтобы поручить агенту действие внутри текущего чата — `message_send` с `session.id = "current"` или просто продолжить в этом ответе.
  `agent_event` — когда другая сессия запустила или обновила запуск; считай это событием «Агентам» и не проси пользователя найти или назвать ID сессии.
  `session_spawn` вместо старого `session_spawn` (`session_spawn_list` / `session_spawn_get` — вместо `*_status_list` / `*_status_get`) — запусти новую сессию, это не чат.
  `session_spawn_new`; нет его (на машине старая версия) — подпишись `session_notify_when_idle`. Не проси агента писать"""

    fun withActionTools(text: String): String? {
        // Line endings are normalised to "\n" for matching and restored at the end. If any "\r\n"
        // is present, every line comes back with "\r\n", even in mixed input.
        val crlf = text.contains("\r\n")
        val lines = text.replace("\r\n", "\n").split("\n").toMutableList()
        var changed = false

        // 1. «Агенты» — прежняя редакция пункта меняется на текущую только при
        // точном построчном совпадении.
        val agentsSection = withActionToolsSection(lines, "## Агенты и поручения")
        if (agentsSection != null) {
            val oldBullet = OLD_AGENTS_TOOLS_BULLET.split("\n")
            // The bounds check keeps the whole old bullet inside the section, so lines[i + it]
            // never reads past the section's last line.
            val at = agentsSection.firstOrNull { i ->
                i + oldBullet.size - 1 <= agentsSection.last &&
                    oldBullet.indices.all { lines[i + it] == oldBullet[it] }
            }
            if (at != null) {
                // Each removeAt shifts the following lines up, so removing at the same index drops
                // the whole bullet.
                repeat(oldBullet.size) { lines.removeAt(at) }
                lines.addAll(at, AGENTS_TOOLS_BULLET.split("\n"))
                changed = true
            }
        }

        // 2. «Агенты» — `session_spawn_new` заменяется на `session.spawn_new`.
        val agents = withActionToolsSection(lines, "## Агенты и поручения")
        if (agents != null) {
            for (i in agents) {
                if (lines[i] == "  `session_spawn_new`; нет его (на машине старая версия) — подпишись `session_notify_when_idle`. Не проси агента писать") {
                    lines[i] = "  `session.spawn_new`; нет его (на машине старая версия) — подпишись `session_notify_when_idle`. Не проси агента писать"
                    changed = true
                }
            }
        }

        // 3. «Память» — перед пунктом про `memory/INDEX.md` вставляется пункт
        // о «Память 2.0», если его в разделе ещё нет.
        val memory = withActionToolsSection(lines, "## Память")
        // The none check makes this step idempotent, so a second run adds no duplicate bullet.
        if (memory != null && memory.none { lines[it] == "- Если в начале разговора блок памяти говорит «Память 2.0», твоя память — папка `memory-v2/` и инструменты памяти (`memory_search`, `memory_get_window`, `memory_write`, `memory_note_create`): всё ниже про `memory/` тогда делается ими." }) {
            // trimEnd lets the match succeed even when the INDEX line has trailing spaces.
            // Inserting at cite places the new bullet directly above it.
            val cite = memory.firstOrNull { lines[it].trimEnd() == "- В начале каждого разговора прочитай `memory/INDEX.md`, а нужные записи — целиком." }
            if (cite != null) {
                lines.add(cite, "- Если в начале разговора блок памяти говорит «Память 2.0», твоя память — папка `memory-v2/` и инструменты памяти (`memory_search`, `memory_get_window`, `memory_write`, `memory_note_create`): всё ниже про `memory/` тогда делается ими.")
                changed = true
            }
        }

        // Null tells the caller that none of the three steps changed the text.
        if (!changed) return null
        val joined = lines.joinToString("\n")
        return if (crlf) joined.replace("\n", "\r\n") else joined
    }

    /**
     * A missing done array counts as empty, so the result is false.
     */
    fun actionToolsDone(settings: JsonObject?, key: String): Boolean =
        (settings.get("homeagentAssistantsV1").get("actionToolsDone").arr ?: emptyList())
            .any { it.str == key }

    fun withActionToolsDone(settings: JsonObject, key: String): JsonObject =
        withDone(settings, "actionToolsDone", key)

    // Пункт, который дописывается после пункта о лимитах.
    private const val TASK_ONLY_BULLET_TOOL =
        "- В поручении агенту — только задача, факты, ограничения и формат отчёта. Без имени человека, своего имени и роли, времени суток и того, где человек и чем занят. Другим ассистентам пиши как обычно, с контекстом."

    /**
     * Null is returned when the bullet is already present anywhere in the text or when the limits
     * bullet is absent.
     */
    fun withTaskOnlyBullet(text: String): String? {
        val crlf = text.contains("\r\n")
        val plain = text.replace("\r\n", "\n")
        // Пункт добавляется один раз: только если его ещё нет, а пункт о лимитах есть.
        if (!plain.contains(TASK_ONLY_BULLET_TOOL) &&
            plain.contains("- Перед поручением проверь лимиты (`usage_limits_get`) и выбери машину, агента и уровень мышления по остатку.")
        ) {
            // This is a substring replace over the whole text, so the bullet is added after every
            // occurrence of the limits bullet.
            val withTool = plain.replace(
                "- Перед поручением проверь лимиты (`usage_limits_get`) и выбери машину, агента и уровень мышления по остатку.",
                "- Перед поручением проверь лимиты (`usage_limits_get`) и выбери машину, агента и уровень мышления по остатку.\n$TASK_ONLY_BULLET_TOOL",
            )
            return if (crlf) withTool.replace("\n", "\r\n") else withTool
        }
        return null
    }

    fun taskOnlyDone(settings: JsonObject?, key: String): Boolean =
        (settings.get("homeagentAssistantsV1").get("taskOnlyDone").arr ?: emptyList())
            .any { it.str == key }

    fun withTaskOnlyDone(settings: JsonObject, key: String): JsonObject =
        withDone(settings, "taskOnlyDone", key)

}
