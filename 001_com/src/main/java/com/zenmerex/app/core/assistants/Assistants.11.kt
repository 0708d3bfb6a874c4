package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.SessionInfo
import kotlin.jvm.internal.Ref.BooleanRef

object Assistants {

    // Adds the collected paragraph (trimmed) to the output if it has any text, then empties the buffer.
    private fun flushParagraph(para: StringBuilder, out: ArrayList<String>) {
        if (para.isNotBlank()) {
            out.add(para.toString().trim())
        }
        // The buffer is cleared even when blank text was dropped.
        para.clear()
    }

    // Renames the persona in one line: either the "# <name>" heading or the "Ты — <name>" phrase.
    private fun renamePersonaLine(old: String, new: String, line: String, changed: BooleanRef): CharSequence {
        val heading = Regex("^#\\s+$old\\s*\$")
        // The lookahead needs whitespace, a comma or a period after the name, so a name that ends
        // the line is left alone.
        val you = Regex("(Ты\\s+—\\s+)$old(?=[\\s,.])")
        // Only a whole-line heading matches, with trailing spaces allowed, and it is rewritten
        // with exactly one space after "#".
        return if (heading.matches(line)) {
            // The flag is only ever set to true here, never reset, so one ref can record a change
            // across many lines.
            changed.element = true
            "# " + new.trim()
        } else if (you.containsMatchIn(line)) {
            changed.element = true
            // Group 1 keeps the original "Ты —" spacing, and every match in the line is replaced.
            you.replace(line) { it.groupValues[1] + new.trim() }
        } else {
            line
        }
    }

    private fun trimLineEnd(line: String): CharSequence = line.trimEnd()

    // ── Ответчик ───────────────────────────────────────────────────────────────────────────────

    enum class AnswerMode {
        Off,
        Usual,
        All;

        val title: String get() = when (this) {
            Off -> "Нет"
            Usual -> "Обычные разрешения"
            All -> "Все"
        }

        val subtitle: String get() = when (this) {
            Off -> "Вопросы и запросы агентов решаете вы"
            Usual -> "Отвечает на вопросы агентов и даёт обычные разрешения"
            All -> "Одобряет всё сам, включая прод и отправку наружу"
        }

        val note: String get() = when (this) {
            Off -> "Всё решаете вы: ассистент видит вопросы и запросы в своих поручениях и сообщает вам."
            Usual -> "Только вы решаете удаление, выход в сеть, прод и всё неочевидное."
            All -> "За вами не остаётся ничего: ассистент сам одобряет и прод, и отправку наружу."
        }
    }

    data class Assistant(
        val session: SessionInfo,
        val slug: String,
        val avatar: String? = avatarOf(null, session),
        val name: String = nameOf(null, session),
        val role: String? = null,
    )

    enum class MemoryMode(val id: String, val title: String, val subtitle: String) {
        Off("off", "Нет", "Ассистент не заглядывает в прошлые разговоры — помнит только свою память"),
        Own("own", "Свои разговоры", "Прошлые разговоры с этим ассистентом на его компьютере"),
        Machine("machine", "Все чаты компьютера", "И другие чаты этого компьютера — например, из «Работы»");

        companion object {
            const val TITLE = "Искать в прошлых разговорах"
        }
    }

    data class MemoryState(
        val enabled: Boolean,
        val mode: String?,
        val pieces: Long?,
        val chats: Long?,
        val vectors: Boolean,
        val worker: String? = null,
        val queuedChats: Long? = null,
        val assistantScopesSupported: Boolean = false,
        val memoryEngines: List<String> = emptyList(),
    )
}
