/*
 * Turns memory recall and check traces into short Russian strings for the interface. recallTitle
 * and recallRoll summarise a recall run, and actionWords feeds checkTitle. verdict, claimLine,
 * rejectedWhy and toldText describe a check made on a reply or before an action. Each `when` is
 * tested top to bottom, so the first matching branch decides the wording and, for verdict, the
 * Tone. The object keeps no mutable state: results depend on the argument, and claimLine also
 * reads the current clock.
 */
package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.Receipts
import com.zenmerex.app.core.text.ruDay
import com.zenmerex.app.core.text.ruPlural
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Как [MemoryTraces] выглядит на человеческом языке.
 */
object MemoryPlates {

    /** Первая строка прогона воспоминаний: короткое итоговое словами. */
    fun recallTitle(t: MemoryTraces.Recall): String = when {
        // A null block is tested first, so a run with non-empty finds still reads as nothing
        // recalled when no block was produced.
        t.block == null -> "Ничего не вспомнилось"
        t.finds.isNotEmpty() -> "Вспомнилось: ${t.finds.size} ${ruPlural(t.finds.size, "воспоминание", "воспоминания", "воспоминаний")}"
        t.cues.isNotEmpty() -> "Вспомнилось: правила и дела"
        else -> "Вспомнилось"
    }

    /** Подпись прогона воспоминаний: что искалось и что подошло. */
    fun recallRoll(t: MemoryTraces.Recall): String {
        // Built before the branches because two places use it: the hits == 0 case keeps only its
        // head, and the final summary uses it whole.
        val cues = "${t.cues.size} ${ruPlural(t.cues.size, "строка", "строки", "строк")} о правилах и делах"
        val miss = when {
            // Gate values are tested before hit counts, so a failed or meaningless search is
            // reported even if hits were counted.
            t.gate == "search-failed" -> "Поиск по памяти не ответил"
            t.gate == "no-meaning" -> MemoryTraces.gateWords(t.gate).replaceFirstChar { it.uppercase() }
            // substringBefore(" о ") keeps just the count and noun: for 3 cues, "3 строки о
            // правилах и делах" becomes "3 строки".
            t.hits == 0 && t.block != null -> if (t.cues.isNotEmpty()) "Из памяти о правилах и делах: ${cues.substringBefore(" о ")}" else "Подано из памяти"
            t.hits == 0 -> "Искала по памяти — ничего не нашлось"
            else -> null
        }
        // Every miss case ends here, so the lines below run only when hits is greater than 0.
        if (miss != null) return miss
        val found = "Искала по памяти: ${t.hits} ${ruPlural(t.hits, "находка", "находки", "находок")}"
        // Hits exist but no block came out, so the gate text explains what filtered them.
        if (t.block == null) return "$found → ничего не подошло: ${MemoryTraces.gateWords(t.gate)}"
        val parts = buildList {
            // The few and many forms are the same word here, so 2 and 5 finds both read "подошли".
            if (t.finds.isNotEmpty()) add("${t.finds.size} ${ruPlural(t.finds.size, "подошла", "подошли", "подошли")}")
            if (t.cues.isNotEmpty()) add(cues)
        }
        // A block with neither finds nor cues leaves parts empty, and only the hit count is shown.
        return if (parts.isEmpty()) found else "$found → ${parts.joinToString(", ")}"
    }

    /** «Что нашлось» внутри прогона: день · вид · «в общей памяти «…»». */
    fun findWhat(item: MemoryTraces.Item, now: Long): String = listOfNotNull(
        item.atMs?.takeIf { it > 0 }?.let { ruDay(it, now) },
        Receipts.unitWord(item.kind),
        Regex("в общей памяти «[^»]+»").find(item.source)?.value,
    ).joinToString(" · ")

    /**
     * Returns an instrumental noun phrase that fits after "перед". Exact paths are matched first,
     * then the "schedule." prefix, then the two bridge paths. Any other path becomes the generic
     * "действием".
     */
    fun actionWords(path: String): String = when (path) {
        "execution.run.start", "subagents.delegate.start", "subagents.plan.start" -> "запуском исполнителя"
        "execution.run.send" -> "сообщением исполнителю"
        "session.message.send" -> "сообщением в чат"
        "session.spawn_new" -> "поручением"
        else -> when {
            path.startsWith("schedule.") -> "сообщением на потом"
            path == "bridge.post" || path == "bridge.reply" -> "сообщением в группу"
            else -> "действием"
        }
    }

    /**
     * Reply checks get a fixed title; action checks name the action through actionWords.
     */
    fun checkTitle(t: MemoryTraces.Check): String =
        if (t.reply) "Проверка ответа" else "Проверка перед ${actionWords(t.path)}"

    /** Тон вердикта строки. */
    enum class Tone { Good, Warn, Bad, Quiet }

    /** Вердикт проверки: текст и тон. */
    data class Verdict(val text: String, val tone: Tone)

    /**
     * Lowercase, so callers capitalise the first letter when it opens the sentence.
     */
    private fun found(n: Int) = "нашлось $n"

    /**
     * Итог проверки словами и тоном; для ответа учитывается исход того, что ушло следом.
     */
    fun verdict(t: MemoryTraces.Check): Verdict {
        // Non-null outcome means something followed a reminder; reply checks read its claims, and
        // action checks treat it as heeded.
        val acted = t.outcome
        if (t.reply) {
            // Claims from this check that are not confirmed drive the Warn and Bad texts below.
            val unveiled = t.claims.filterNot { it.confirmed }
            return when {
                // The replaced case must come before the plain empty-claims case, or a replaced
                // answer would read "ещё раз".
                acted != null && acted.claims.isEmpty() && acted.replaced ->
                    Verdict("Напомнила — ассистент ответил заново", Tone.Quiet)
                acted != null && acted.claims.isEmpty() ->
                    Verdict("Напомнила — ассистент ответил ещё раз", Tone.Quiet)
                // all() would be true on an empty list, but empty claims are taken by the branches
                // above, so this fires only when every listed claim is confirmed.
                acted != null && acted.claims.all { it.confirmed } ->
                    Verdict("Напомнила — ассистент поправил ответ", Tone.Good)
                acted != null -> Verdict("Напомнила — так и не сделано: ${quoted(acted.claims.filterNot { it.confirmed })}", Tone.Bad)
                // A non-null corrects marks this reply as the retry after a reminder, judged by
                // its own claims.
                t.corrects != null ->
                    if (t.claims.isEmpty()) Verdict("Ассистент ответил ещё раз после напоминания", Tone.Quiet)
                    else if (unveiled.isEmpty()) Verdict("Ассистент поправил ответ", Tone.Good)
                    else Verdict("После напоминания так и не сделано: ${quoted(unveiled)}", Tone.Bad)
                // A reminder with unconfirmed claims lists them; a reminder with none falls
                // through to the found-count text.
                t.decision == "remind" && unveiled.isNotEmpty() ->
                    Verdict("Не подтверждено: ${quoted(unveiled)} — вернула ассистенту", Tone.Warn)
                // limited means a repeat already happened this turn, so the problem is only marked
                // and the reply is not sent back.
                t.limited && unveiled.isNotEmpty() ->
                    Verdict("Не подтверждено: ${quoted(unveiled)} — только отмечено: повтор в этом ходе уже был", Tone.Warn)
                t.limited ->
                    Verdict(found(t.found.size).replaceFirstChar { it.uppercase() } + " — только отмечено: повтор в этом ходе уже был", Tone.Warn)
                t.decision == "remind" ->
                    Verdict(found(t.found.size).replaceFirstChar { it.uppercase() } + " — вернула ассистенту с напоминанием", Tone.Warn)
                unveiled.isNotEmpty() ->
                    Verdict("Не подтверждено: ${quoted(unveiled)} — отмечено", Tone.Warn)
                // Findings with no reminder and no limit mean observe mode: the guard would have
                // reminded but only records it.
                t.found.isNotEmpty() ->
                    Verdict(found(t.found.size).replaceFirstChar { it.uppercase() } + " — напомнила бы (режим «наблюдаю»)", Tone.Warn)
                else -> if (t.claims.isEmpty()) Verdict("Ничего не нашлось", Tone.Good)
                else Verdict("${quoted(t.claims)} — подтверждено", Tone.Good)
            }
        }
        // «unchecked»: память не ответила, действие ушло без проверки.
        return when {
            // unchecked is tested first, so an action that went through without a memory answer is
            // never shown as Good.
            t.decision == "unchecked" -> Verdict("Память не ответила — пропущено без проверки", Tone.Warn)
            acted != null -> Verdict("Напомнила — ассистент учёл, пропущено", Tone.Good)
            t.decision == "remind" -> Verdict(found(t.found.size).replaceFirstChar { it.uppercase() } + " — вернула ассистенту с напоминанием", Tone.Warn)
            // acked is consulted only after outcome and remind, so a pending reminder outranks an
            // acknowledgement.
            t.acked -> Verdict("Ассистент учёл напоминание — пропущено", Tone.Good)
            t.found.isNotEmpty() -> Verdict(found(t.found.size).replaceFirstChar { it.uppercase() } + " — пропущено (режим «наблюдаю»)", Tone.Warn)
            else -> Verdict("Ничего не нашлось — пропущено", Tone.Good)
        }
    }

    /** Заявления через запятую, каждое в «ёлочках». */
    private fun quoted(claims: List<MemoryTraces.Claim>): String =
        claims.joinToString(", ") { "«" + it.said + "»" }

    /**
     * Строка по одному заявлению: «сказано» — подтверждено или почему нет.
     */
    fun claimLine(c: MemoryTraces.Claim): String {
        // The claim id picks its wording for confirmed, absent and failed; unknown ids get generic
        // words.
        val (yes, none, failed) = when (c.id) {
            "memory" -> Triple("подтверждено записью в память", "записи в память в этом ходе нет", "запись в память не удалась")
            "task" -> Triple("подтверждено: создано в планах", "ничего в планах не создано", "создание не удалось")
            "status" -> Triple("подтверждено: в этом ходе проверено", "сказано по памяти — в этом ходе ничего не проверено", "проверка в этом ходе не удалась")
            "delegation" -> Triple("подтверждено: поручение ушло", "поручения в этом ходе нет", "поручение не ушло")
            "promise" -> Triple("подтверждено: поставлено, что вернёт к этому", "ничего, что вернёт к этому, не поставлено", "не поставилось")
            else -> Triple("подтверждено", "не подтверждено", "не удалось")
        }
        // Tracker and standing confirmations override the id wording; the failed text is used only
        // for an unconfirmed claim with failed above 0.
        val reason = when {
            c.confirmed && c.by == "tracker" -> "подтверждено: трекер ответил, что задача заведена"
            // The standing text is cut to 80 characters, and the due day is given relative to now.
            // A time is added unless standingDayOnly is set.
            c.confirmed && c.by == "standing" -> "подтверждено: уже стоит" +
                (c.standing?.let { " «${it.take(80)}»" } ?: "") +
                (c.standingDue?.let { " на ${ruDay(it, System.currentTimeMillis())}" + if (c.standingDayOnly) "" else ", ${hhmm(it)}" } ?: "")
            c.confirmed -> yes
            c.failed > 0 -> failed
            else -> none
        }
        return "«${c.said}» — $reason"
    }

    /**
     * A new SimpleDateFormat is made on each call and formats in the JVM's default time zone.
     */
    private fun hhmm(ms: Long) = SimpleDateFormat("HH:mm", Locale.forLanguageTag("ru")).format(Date(ms))

    /** Одним блоком: неподтверждённые заявления и находки; если пусто — то, что сказано ассистенту. */
    fun rejectedWhy(t: MemoryTraces.Check): String =
        (t.claims.filterNot { it.confirmed }.map { claimLine(it) } +
            t.found.map { "${findingTitle(it)}: ${it.line}" })
            .joinToString("\n")
            .ifBlank { toldText(t) ?: "Сторож вернул ответ ассистенту на проверку" }

    /** Заголовок находки: сделанная задача или правило человека. */
    fun findingTitle(f: MemoryTraces.Finding) =
        if (f.kind == "merged") "Задача уже сделана" else "Правило человека"

    /**
     * Что сказано ассистенту, без строк про «memoryAck» и без подсказок «(имя_инструмента)».
     */
    fun toldText(t: MemoryTraces.Check): String? {
        // With no told text there is nothing to show, and the caller falls back to its default
        // sentence.
        val told = t.told ?: return null
        // Whole lines mentioning memoryAck are dropped before tool hints are removed, and a blank
        // result becomes null so rejectedWhy uses its fallback.
        return told.lines().filterNot { "memoryAck" in it }.joinToString("\n")
            .replace(TOOL_HINT, "").trim().takeIf { it.isNotBlank() }
    }

    // Подсказки в скобках со словом через подчёркивание, например «(google_search)»
    private val TOOL_HINT = Regex("\\s*\\([^()]*[a-z]+_[a-z_]+[^()]*\\)")
}
