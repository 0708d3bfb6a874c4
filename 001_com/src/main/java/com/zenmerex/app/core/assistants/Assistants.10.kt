package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Кто такой ассистент. Чистые правила: портрет, сборка раннера, golden-версия ядра, сводка памяти.
class Assistants {

    companion object {
        // Секции что компьютер ведёт сам или про то как работает чат. Человеку не нужны.
        // Пусто: «Здоровье» это нездоровье, «Доступы» это ключи, скрывать их диагностикой нельзя.
        private val PORTRAIT_HIDDEN: List<String> = emptyList()

        // Диапазон строк секции `heading` до следующего «## »; null, если такой секции нет.
        private fun withActionToolsSection(lines: List<String>, heading: String): IntRange? {
            val at = lines.indexOfFirst { it.trim() == heading }.takeIf { it >= 0 } ?: return null
            // The end is the next line starting with "## ", or the end of the list. The heading
            // line itself is excluded, so a trailing heading gives an empty range.
            val end = (at + 1 until lines.size).firstOrNull { lines[it].startsWith("## ") } ?: lines.size
            return at + 1 until end
        }
    }

    // ── портрет: markdown → текст ────────────
    fun portraitText(markdown: String): List<String> {
        // Для экрана, который читают: markdown превращается в строки текста.
        val sections = ArrayList<Pair<String, ArrayList<String>>>()
        var inFence = false
        for (line in markdown.lines()) {
            // Fenced code пропускаем целиком.
            if (line.trim().startsWith("```")) { inFence = !inFence; continue }
            if (inFence) continue
            // Lines before the first "## " section have no section to join and are dropped, and "#
            // " title lines are never kept.
            if (line.startsWith("## ")) sections.add(line.removePrefix("## ").trim() to ArrayList())
            else if (!line.startsWith("# ")) sections.lastOrNull()?.second?.add(line)
        }
        // Sections end up sorted by heading text, not in document order. "Кто ты" is kept even if
        // it is ever listed in PORTRAIT_HIDDEN.
        val kept = sections.filter { (h, _) -> h == "Кто ты" || h !in PORTRAIT_HIDDEN }
            .sortedBy { it.first }
        val out = ArrayList<String>()
        for ((heading, body) in kept) {
            // This section's body is shown without its heading line.
            if (heading != "Кто ты") out.add(heading)
            val para = StringBuilder()
            fun flush() { if (para.isNotEmpty()) { out.add(para.toString()); para.clear() } }
            for (raw in body) {
                val trimmed = raw.trim()
                if (trimmed.isEmpty()) { flush(); continue }
                val item = trimmed.removePrefix("- ").removePrefix("* ")
                // Only one leading marker is removed, first "- " and then "* ", so "- * x" loses
                // both and stays a bullet.
                if (item != trimmed) {                      // маркированный пункт — отдельной строкой
                    flush(); out.add("· " + item.replace("**", "").replace("`", ""))
                } else {                                    // обычная строка — в абзац
                    if (para.isNotEmpty()) para.append(' ')
                    para.append(trimmed.replace("**", "").replace("`", ""))
                }
            }
            flush()
        }
        return out
    }

    // ── сборка раннера ────────────
    // Какая сборка ZenmeRex у машины: персонажу нужна 29 или новее.
    // Нет записи: это старый компьютер, для показа считается 0.
    fun characterRunner(runnerBuild: String?, machineBuild: String?): Boolean {
        // runnerBuild wins over machineBuild. A missing or unparsed number gives false, and a
        // build of 28 gives false while 29 gives true.
        val build = runnerBuild ?: machineBuild
        val n = AssistantContext.runnerBuildNumber(build)
        return n != null && n >= 29
    }

    // ── золотая версия (ядро): уже отвечено по ядру ──────────────────────────
    // Вопрос по ядру отвечен: флаг в настройках, не догадка по жалобе.
    fun coreReworkDone(settings: JsonObject?, key: String): Boolean =
        getArr(get(get(settings, "homeagentAssistantsV1"), "coreReworkDone"))?.any { getStr(it) == key } ?: false

    // Отметить ключ сделанным и в coreSectionDone, и в coreReworkDone.
    fun withCoreReworkDone(settings: JsonObject, key: String): JsonObject =
        withDone(withDone(settings, "coreSectionDone", key), "coreReworkDone", key)

    // ── память ─────────────────────────────────────────────────────────────────

    // Стартовый индекс памяти ассистента: одна строка на запись.
    fun memoryIndex(name: String): String = buildString {
        appendLine("# Память — $name")
        appendLine()
        appendLine("Одна строка на запись: `- [Название](файл.md) — о чём`. Записи ведёт ассистент; человек может править и удалять.")
        appendLine()
    }

    // Стартовое состояние: пустые секции.
    fun memoryState(name: String): String = buildString {
        appendLine("# Состояние — $name")
        appendLine()
        for (sec in listOf("Цель сейчас", "Договорённости в силе", "Поручения агентам",
            "Открытые вопросы", "Не забыть", "Мой голос")) {
            appendLine("## $sec"); appendLine()
        }
    }

    // Первое сообщение в новом чате: сначала знакомство.
    fun firstMessage(name: String): String =
        "Привет, $name! Давай познакомимся. Прочитай свои инструкции и память, " +
        "представься в двух-трёх предложениях и спроси меня о том, что тебе важно знать, чтобы помогать."

    // ── статус памяти с компьютера → строки экрана ──────────────────────────
    // Разбирает присланный компьютером статус памяти в MemoryState.
    fun parseMemoryStatus(e: JsonElement?): MemoryState {
        // Pieces come from deepChunkCount only when indexMode is "deep". Any other or missing mode
        // falls back to lightShardCount.
        val index = get(e, "indexContent"); val deep = getStr(get(e, "indexMode")) == "deep"
        return MemoryState(
            getBool(get(e, "enabled")) ?: false,
            getStr(get(e, "indexMode")),
            if (deep) getLong(get(index, "deepChunkCount")) else getLong(get(index, "lightShardCount")),
            getLong(get(index, "searchableSessionCount")),
            getBool(get(e, "embeddingsEnabled")) ?: false,
            getStr(get(get(e, "worker"), "state")),
            getLong(get(get(e, "queue"), "queuedSessionCount")),
            getBool(get(e, "assistantScopesSupported")) == true,
            getArr(get(e, "memoryEnginesSupported"))
                ?.mapNotNull { getStr(it) } ?: emptyList(),
        )
    }

    // Короткое состояние памяти для строки на экране.
    fun describe(m: MemoryState?): String = when {
        m == null -> "компьютер не ответил"
        !m.enabled -> "выключена"
        (m.pieces ?: 0L) == 0L -> "включена · пока пусто"
        else -> "включена · ${m.pieces} фрагм. из ${m.chats ?: 0} чатов" +
            if (m.vectors) " · векторный поиск" else ""
    }

    // Главное сообщение про память, от первого нажатия до индекса — одним языком.
    fun memoryProgress(m: MemoryState?): String = when {
        m == null -> "Проверяю память…"
        !m.enabled -> "Поиск по прошлым разговорам ещё не включён"
        m.worker == "inventorying" -> "Готовлю переписку к поиску…"
        // The queue check comes before the error check, so any queued chats show "indexing" even
        // when the worker reports error or backoff.
        m.worker == "indexing" || (m.queuedChats ?: 0L) > 0 ->
            "Индексирую… готово чатов: ${m.chats ?: 0}"
        m.worker == "error" || m.worker == "backoff" ->
            "Не удалось обновить память — компьютер попробует снова"
        (m.chats ?: 0L) == 0L -> "Память готова — новые разговоры будут запоминаться"
        else -> "Память готова · ${m.chats} чатов"
    }

    // ── память (состояние) ───────────────────────────────
    // Строка про память в списке ассистентов: только идущий индекс или проблема.
    // Строку не рисуем, если компьютер выключен, связи нет или статус ещё не пришёл.
    fun listMemoryLine(off: Boolean, online: Boolean, failed: Boolean, state: MemoryState?): String? =
        when {
            // Being off or offline hides the line before any failure is reported.
            off || !online -> null
            failed -> "Память пока недоступна"
            state == null -> null
            // This uses the same condition as the indexing branches of memoryProgress, so the list
            // shows exactly the progress text.
            state.worker in setOf("indexing", "inventorying") || (state.queuedChats ?: 0L) > 0 ->
                memoryProgress(state)
            state.worker in setOf("error", "backoff") -> "Память пока недоступна"
            else -> null
        }

    // Включить память: глубокий индекс; время включения пишется только при первом включении,
    // политика догрузки по умолчанию — только новые разговоры.
    fun memoryOn(current: JsonObject?, now: Long = System.currentTimeMillis()): JsonObject {
        // This starts from a copy of the current settings, so unknown keys survive.
        val m = LinkedHashMap<String, JsonElement>(current ?: JsonObject(emptyMap()))
        m["v"] = JsonPrimitive(1)
        // The timestamp is written whenever enabled is not already true, so turning memory back on
        // after it was disabled also resets enabledAtMs.
        if (getBool(get(current, "enabled")) != true) {
            m["enabled"] = JsonPrimitive(true)
            m["enabledAtMs"] = JsonPrimitive(now)
        }
        // The mode is forced to deep even if it was set otherwise.
        m["indexMode"] = JsonPrimitive("deep")
        // An existing backfillPolicy string is kept and never overwritten.
        if (getStr(get(current, "backfillPolicy")) == null) m["backfillPolicy"] = JsonPrimitive("new_only")
        return JsonObject(m)
    }

}
