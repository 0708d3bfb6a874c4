package com.zenmerex.app.core.memory

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.MachineRetry
import com.zenmerex.app.core.sync.RpcException

/**
 * Подсветка нейронов области и понятные причины, почему подсветился не весь набор сфер.
 */
object AreaLight {

    data class Sphere(
        val key: String,
        val name: String,
        val machineId: String,
        val machine: String,
        val block: Boolean,
        /** Сфера пуста — для «Моего коннектома» это не ошибка. */
        val empty: Boolean = false,
    )

    sealed interface Answer {
        data class Lit(val ids: Set<String>) : Answer
        data object Old : Answer
        data object Away : Answer
        data class Failed(val why: String) : Answer
    }

    /** Ответ подсветки -> объяснимый итог. */
    fun answerOf(result: Result<Set<String>>): Answer { val f = result.exceptionOrNull() ?: return Answer.Lit(result.getOrThrow()); return when {
        // Order matters: a failure that matches both checks is reported as Old, not Away. A
        // reconnecting machine counts as Away, not as an error.
        MachineRetry.lacks(f) -> Answer.Old
        MachineRetry.notReached(f) || f is RpcException && f.code == "machine_reconnecting" -> Answer.Away
        f is Connectome.Failed -> Answer.Failed(f.message ?: "не получилось")
        else -> Answer.Failed(ErrorText.of(f, "компьютер не ответил"))
    } }

    /** Только реально освещённые нейроны, по ключам сфер. */
    fun marks(answers: Map<String, Answer>): Map<String, Set<String>> =
        answers.mapNotNull { (k, a) -> (a as? Answer.Lit)?.let { k to it.ids } }.toMap()

    /**
     * Пояснение к подсветке области «title» по ответам сфер.
     * null, если ответили ещё не все сферы или сказать нечего.
     */
    fun note(title: String, asked: List<Sphere>, answers: Map<String, Answer>): String? {
        // Returns null until every asked sphere has answered, so partial results show no note.
        // Answers for keys not in asked are ignored.
        if (asked.any { it.key !in answers }) return null
        val lines = reasons(asked, answers, "область").toMutableList()
        val ok = asked.filter { answers[it.key] is Answer.Lit }
        // Applies only if at least one sphere lit and every lit sphere returned no ids. If every
        // sphere failed, no "no memories" line is added.
        if (ok.isNotEmpty() && ok.all { (answers[it.key] as Answer.Lit).ids.isEmpty() }) {
            // Все ответившие сферы пусты; для пустого «Моего коннектома» — отдельная подсказка.
            val elsewhere = if (lines.isEmpty()) "" else " на остальных сферах"
            val conn = ok.any { it.block && it.empty }
            lines += "В области «$title»$elsewhere пока нет воспоминаний." +
                if (conn) " «Мой коннектом» пока пуст — он наполняется из карточек ассистентов, «В общую память»." else ""
        }
        return lines.takeIf { it.isNotEmpty() }?.joinToString("\n")
    }

    /** Причины по уже полученным ответам сфер: старая версия, не на связи, ошибка. */
    fun reasons(asked: List<Sphere>, answers: Map<String, Answer>, what: String): List<String> { val out = mutableListOf<String>()
        // Старая версия — одной строкой на машину.
        asked.filter { answers[it.key] == Answer.Old }.groupBy { it.machine }.forEach { (m, s) ->
            out += "${names(s)}: на компьютере «$m» старая версия ZenmeRex — $what появится там после его обновления."
        }
        // Не на связи — одной строкой на машину.
        asked.filter { answers[it.key] == Answer.Away }.groupBy { it.machine }.forEach { (m, s) ->
            out += "${names(s)}: компьютер «$m» сейчас не на связи."
        }
        // Unlike Old and Away, each failure gets its own line, placed after both of those groups.
        asked.filter { answers[it.key] is Answer.Failed }.forEach {
            // Причина со строчной буквы и без точек в конце, точка ставится одна.
            val why = (answers[it.key] as Answer.Failed).why.let { w -> w.replaceFirstChar { c -> c.lowercase() }.trimEnd('.') }
            out += "«${it.name}»: $why."
        }
        return out }

    private fun names(s: List<Sphere>) = s.joinToString(", ") { "«${it.name}»" }
}
