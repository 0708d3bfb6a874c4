package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.neural.ProviderSelection
import com.zenmerex.app.core.sync.AgentTools
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.MachineRetry
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * ✨ за полем «Кто ты» в создании ассистента. ИИ на компьютере пишет раздел
 * роли по имени ассистента и тому, что человек уже набросал руками.
 */
object PersonaDraft {
    /** Предел длины поля «Кто ты». */
    const val MAX = 2000

    private const val ASK = "zenmerex.neural.ask"

    /** Сколько ИИ на компьютере даётся на ответ. */
    private const val TIMEOUT_MS = 120_000L

    /** Запас ожидания RPC-вызова поверх TIMEOUT_MS. */
    private const val ANSWER_GRACE_MS = 15_000L

    /** Тон по умолчанию, если человек о нём ничего не написал. */
    private const val LIVELY_TONE = "живой и тёплый: ассистент зовёт человека по имени, радуется вместе с ним, шутит к месту и ставит смайлики"

    /**
     * An unknown id is shown as its own title.
     */
    fun titleOf(agentId: String): String = AgentKind.of(agentId)?.title ?: agentId

    /** Промпт для ИИ на компьютере. */
    fun prompt(name: String, draft: String): String = buildString {
        // A blank name gets a default, so the prompt never quotes an empty name.
        val who = name.trim().ifBlank { "Ассистент" }
        appendLine("Ты помогаешь человеку создать постоянного ИИ-ассистента в приложении ZenmeRex: это один бесконечный чат,")
        appendLine("ассистент помнит договорённости, предпочтения и планы человека. Имя ассистента — «$who».")
        appendLine()
        // A whitespace-only draft counts as empty, so the model invents the character itself.
        if (draft.isBlank()) {
            appendLine("Придумай ему цельный, живой характер, который подходит к имени (пол тоже выбери по имени).")
            appendLine("Тон — $LIVELY_TONE.")
        } else {
            appendLine("Человек сам набросал, каким должен быть ассистент:")
            // The markers separate the person's own text from the instructions around it.
            appendLine("<<<")
            appendLine(draft.trim())
            appendLine(">>>")
            appendLine("Сохрани его замысел и всё, что он написал (пол, роль, тон, задачи), ничего не противоречь ему;")
            appendLine("дополни недостающее и сформулируй ясно.")
            appendLine(
                "Если о тоне человек ничего не написал, тон — $LIVELY_TONE.",
            )
        }
        appendLine()
        appendLine("Напиши раздел «Кто ты» для инструкций ассистента: 8–15 строк по-русски, обращаясь к ассистенту на «ты»")
        appendLine("или описывая его в третьем лице, как в образце. Строки по образцу (каждый пункт — одна-две фразы):")
        appendLine()
        appendLine("Пол: …")
        appendLine()
        appendLine("Стиль общения: на «ты» или на «вы», как зовёт человека, тон, шутки и смайлики.")
        appendLine()
        appendLine("Качества: …")
        appendLine()
        appendLine("Деятельность: чем помогает человеку.")
        appendLine()
        appendLine("Стиль работы: как подходит к задачам.")
        appendLine()
        appendLine("Не соглашается автоматически: когда и как возражает и предлагает лучший вариант.")
        appendLine()
        append("Ответь только этим текстом — без заголовка, вступления, пояснений и Markdown-разметки.")
    }

    private val fence = Regex("^```[A-Za-z0-9_-]*\\s*$")

    /**
     * Убирает строки-ограды ```, пустые строки и заголовки в начале,
     * сжимает подряд идущие пустые строки и обрезает до MAX.
     */
    fun clean(output: String): String {
        val lines = output.replace("\r\n", "\n").trim().lines().toMutableList()
        // Fence lines are dropped anywhere in the text, including ones with a language tag such as
        // "```kotlin".
        lines.removeAll { fence.matches(it.trim()) }
        // Headings and blank lines are removed only at the start; later lines beginning with "#"
        // are kept.
        while (lines.isNotEmpty() && (lines.first().isBlank() || lines.first().trimStart().startsWith("#"))) {
            lines.removeAt(0)
        }
        // Three or more newlines collapse to one blank line before the MAX cut; the final trim
        // removes whitespace the cut may leave at the end.
        return lines.joinToString("\n").trim().replace(Regex("\n{3,}"), "\n\n").take(MAX).trim()
    }

    /** Черновик от ИИ или понятная причина, почему он не пришёл. */
    suspend fun generate(
        client: HappierClient,
        machineId: String,
        name: String,
        draft: String,
        agentId: String = AgentKind.claude.id,
        provider: ProviderSelection? = null,
    ): String {
        val title = titleOf(agentId)
        // Сначала проверяем, есть ли агент на компьютере; если узнать не вышло, идём дальше.
        runCatching { detect(client, machineId, agentId) }.getOrNull()?.let { found ->
            if (!found.available) error("На этом компьютере нет $title — установите его в «Настройки → Компьютеры»")
        }
        // The provider key is sent only when one was chosen.
        val request = if (provider == null) {
            jsonOf("agentId" to agentId, "prompt" to prompt(name, draft), "timeoutMs" to TIMEOUT_MS)
        } else {
            jsonOf(
                "agentId" to agentId, "prompt" to prompt(name, draft), "timeoutMs" to TIMEOUT_MS,
                "provider" to provider.toJson(),
            )
        }
        // The wait is 120 000 + 15 000 = 135 000 ms, longer than the timeoutMs sent in the
        // request, leaving the computer time to answer with its own "timeout" result.
        val answer = try {
            client.machineRpc(machineId, ASK, request, TIMEOUT_MS + ANSWER_GRACE_MS)
        } catch (e: Exception) {
            // Only this case is reworded; every other exception propagates unchanged.
            if (MachineRetry.lacks(e)) {
                error("Этот компьютер ещё не умеет писать характер в клетке — обновите ZenmeRex на нём")
            }
            throw e
        }
        // Cleaning happens before the blank check, so an answer made only of fences or headings
        // counts as empty and goes to failure.
        val text = answer["text"].str?.let(::clean).orEmpty()
        if (answer["ok"].bool == true && text.isNotBlank()) return text
        error(failure(answer["error"].str, answer["message"].str, title))
    }

    /** Понятный человеку текст ошибки по коду и сообщению компьютера. */
    internal fun failure(error: String?, message: String?, title: String = "Claude"): String = when (error) {
        "timeout" -> "$title не успел ответить — попробуйте ещё раз"
        "unknown_agent" -> "На этом компьютере нет $title — установите его в «Настройки → Компьютеры»"
        "refused" -> "$title не запустился в клетке: ${AssistantSandbox.reasonText(message.orEmpty().trim())}"
        "unknown_provider" -> "Этот компьютер не знает выбранный сервис моделей — обновите ZenmeRex на нём"
        "unavailable" -> "Компьютер ещё не готов — попробуйте через минуту"
        else -> message?.trim()?.lines()?.lastOrNull { it.isNotBlank() }?.take(200)
            ?.let { "$title не ответил: $it" } ?: "$title ничего не ответил"
    }

    /** Есть ли такой агент на компьютере. null — узнать не вышло, а не «нет». */
    private suspend fun detect(client: HappierClient, machineId: String, agentId: String): AgentTools.Found? {
        val response = client.machineRpc(
            machineId, "capabilities.detect",
            jsonOf("requests" to JsonArray(listOf(jsonOf("id" to "cli.$agentId")))), 30_000L,
        )
        // Any other response shape gives null, which generate treats as unknown and goes on.
        val r = response as? JsonObject ?: return null
        val results = r["results"] as? JsonObject ?: return null
        return AgentTools.parseFound(results["cli.$agentId"])
    }

    /** Состояние одного поля экрана: текст, свой текст до ИИ, занятость и ошибка. */
    data class Field(val text: String = "", val own: String? = null, val busy: Boolean = false, val error: String? = null) {
        /** Исходный текст: свой, если ИИ уже переписал поле, иначе текущий. */
        val source: String get() = own ?: text

        /** Вернуть свой текст можно, когда он есть и ИИ сейчас не работает. */
        val canUndo: Boolean get() = own != null && !busy

        /**
         * Typing starts a fresh Field: own, busy and error are dropped, so undo disappears and the
         * edited text becomes the new source.
         */
        fun edited(t: String) = Field(t.take(MAX))

        fun started() = copy(busy = true, error = null)

        /**
         * Setting own to source keeps the person's first hand-written text across repeated
         * generations, so undo always returns to what they typed, never to an earlier AI draft.
         */
        fun generated(result: String) = Field(result.take(MAX), own = source)

        fun failed(message: String) = copy(busy = false, error = message)

        /**
         * Clears own, so canUndo stays false until the next generation.
         */
        fun undone() = Field(own ?: text)
    }
}
