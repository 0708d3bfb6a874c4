/*
 * Renders a chat as one Markdown document: a heading with the title, an italic line with agent,
 * path and export time, then a block per speaker separated by horizontal rules. markdown walks the
 * items in order and can swap in text and attachments from the snapshot contents. It then formats
 * each item kind in its own way and passes tool entries to tool, which can also embed diffs. A
 * local lastSpeaker, shared by the loop and the nested speaker function, stops repeated headers.
 * fileName builds a matching file name from the title and a timestamp.
 */
package com.zenmerex.app.core.model

import com.zenmerex.app.core.phone.PhoneActions
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Рендер чата в Markdown.
 */
object ChatExport {

    /** Что включать помимо переписки: tool-вызовы по умолчанию вкл., рассуждения и диффы — выкл. */
    data class Options(
        val tools: Boolean = true,
        val reasoning: Boolean = false,
        val diffs: Boolean = false,
    )

    fun markdown(
        title: String,
        agentName: String,
        path: String?,
        items: List<ChatItem>,
        opts: Options = Options(),
        now: Long = System.currentTimeMillis(),
        contents: SessionMessageContents? = null,
    ): String {
        /**
         * Both formatters use the device's default time zone and are created on each call rather
         * than shared.
         */
        val date = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("ru"))
        val time = SimpleDateFormat("dd.MM HH:mm", Locale("ru"))
        val sb = StringBuilder()
        sb.append("# ").append(title.replace("\n", " ")).append("\n\n")
        /**
         * listOfNotNull drops a null path, so the line then holds only the agent name and the
         * export stamp, joined by " · ".
         */
        sb.append("_").append(listOfNotNull(agentName, path, "экспорт ${date.format(Date(now))}").joinToString(" · ")).append("_\n")

        var lastSpeaker: String? = null
        /**
         * A header is written only when the speaker changes or a timestamp is passed, and the time
         * is shown only when positive. Agent items pass no time, so consecutive agent items share
         * one header.
         */
        fun speaker(name: String, at: Long? = null) {
            if (lastSpeaker == name && at == null) return
            sb.append("\n---\n\n### ").append(name)
            if (at != null && at > 0L) sb.append(" · ").append(time.format(Date(at)))
            sb.append("\n\n")
            lastSpeaker = name
        }

        for (candidate in items) {
            val shown = contents?.shown(candidate.key)
            // При переданных снимках реплики без снимка пропускаются.
            if (contents != null && (candidate is ChatItem.User || candidate is ChatItem.AgentText) && shown == null) continue
            // Текст реплики берётся из снимка, если он есть.
            val item = when (candidate) {
                is ChatItem.User -> if (shown != null) candidate.copy(text = shown.text) else candidate
                is ChatItem.AgentText -> if (shown != null) candidate.copy(text = shown.text) else candidate
                else -> candidate
            }
            when (item) {
                is ChatItem.User -> {
                    // Failed user messages are skipped before lastSpeaker is reset, so they leave
                    // the grouping of the next items unchanged.
                    if (item.state == "failed") continue
                    // реплика пользователя всегда открывает новый блок
                    lastSpeaker = null
                    // Own messages show "Вы". Otherwise the sender's name is used, then its title
                    // inside the agent label, then the plain label.
                    val who = when {
                        item.from == null -> "Вы"
                        else -> item.from.name ?: item.from.title?.let { "Агент «$it»" } ?: "Агент"
                    }
                    speaker(who, item.createdAt)
                    item.replyTo?.let {
                        // The reply and forward quotes are trimmed and placed before the message
                        // text, each followed by a blank line.
                        sb.append(Replies.agentText(it, "").trim()).append("\n\n")
                    }
                    item.forward?.let {
                        sb.append(Forwards.agentText(it, "").trim()).append("\n\n")
                    }
                    if (item.text.isNotBlank()) sb.append(item.text.trim()).append("\n")
                    // Имена вложений: из снимка, если он есть, иначе из самой реплики.
                    val atts = shown?.attachments?.map { a -> a.name } ?: item.attachments.map { a -> a.name }
                    if (atts.isNotEmpty()) {
                        sb.append("\n_Вложения: ").append(atts.joinToString(", ")).append("_\n")
                    }
                }
                is ChatItem.AgentText -> {
                    // A rejected agent message becomes a single notice with no header, and
                    // lastSpeaker is not touched.
                    if (item.rejection != null) {
                        sb.append("> ℹ Сообщение отклонено\n\n"); continue
                    }
                    speaker(agentName)
                    item.to?.let { sb.append("_→ ").append(it.name ?: it.title ?: "ассистенту").append("_\n\n") }
                    sb.append(item.text.trim()).append("\n\n")
                    // Agent attachments come only from the snapshot, so nothing is listed when no
                    // contents are passed.
                    val answersAtts = shown?.attachments
                    if (!answersAtts.isNullOrEmpty()) {
                        sb.append("_Вложения: ").append(answersAtts.joinToString(", ") { a -> a.name }).append("_\n\n")
                    }
                    if (item.options.isNotEmpty())
                        sb.append("_Варианты ответа:_\n").append(item.options.joinToString("\n") { "- $it" }).append("\n\n")
                }
                is ChatItem.Reasoning -> if (opts.reasoning) {
                    speaker(agentName)
                    // Reasoning lines become italic quote lines. Blank lines keep a bare ">" so
                    // the blockquote does not break apart.
                    sb.append(item.text.trim().lines().joinToString("\n") { ln ->
                        if (ln.isBlank()) ">" else "> _${ln.trim()}_"
                    }).append("\n\n")
                }
                is ChatItem.Tool -> if (opts.tools) {
                    speaker(agentName)
                    tool(sb, opts, item)
                }
                is ChatItem.ToolGroup -> if (opts.tools) {
                    speaker(agentName)
                    item.tools.forEach { tool(sb, opts, it) }
                }
                is ChatItem.Plan -> {
                    speaker(agentName)
                    // Only the "completed" status gets a checked box. Every other status,
                    // including null, renders unchecked.
                    item.steps.forEach { sb.append(if (it.status == "completed") "- [x] " else "- [ ] ").append(it.text).append("\n") }
                    sb.append("\n")
                }
                is ChatItem.GameCard -> sb.append("> ♟ Партия\n\n")
                is ChatItem.PhoneAction ->
                    sb.append("> 📱 ").append(PhoneActions.summary(item.request.action)).append("\n\n")
                is ChatItem.TurnSummary -> if (opts.tools) {
                    speaker(agentName)
                    // Only base names are listed: files "src/a.kt" and "b/c.kt" give "a.kt, c.kt".
                    sb.append(
                        "_Изменено файлов: ${item.files.size} (+${item.added} −${item.removed}): " +
                            item.files.joinToString(", ") { it.substringAfterLast('/') } + "_\n\n",
                    )
                }
                is ChatItem.SubAgent -> {
                    speaker(agentName)
                    // Instructions are cut to 200 characters, and a missing agent id or
                    // instructions leave empty text.
                    sb.append("> **Подагент ${item.agentId ?: ""} · ${item.intent}** — ${item.instructions?.take(200) ?: ""}\n")
                    // A blank output falls back to the summary, and nothing more is written when
                    // both are blank.
                    val out = item.output.ifBlank { item.summary ?: "" }
                    if (out.isNotBlank())
                        sb.append(">\n").append(out.lines().joinToString("\n") { "> $it" }).append("\n")
                    sb.append("\n")
                }
                is ChatItem.Note ->
                    sb.append("> ").append(if (item.kind == ChatItem.Note.Kind.Info) "ℹ " else "⚠ ").append(item.text.trim()).append("\n\n")
                is ChatItem.NoteGroup -> {
                    item.notes.forEach {
                        sb.append("> ").append(if (it.kind == ChatItem.Note.Kind.Info) "ℹ " else "⚠ ").append(it.text.trim()).append("\n\n")
                    }
                }
                is ChatItem.Receipt -> if (!item.receipt.read)
                    // Only unread receipts are rendered.
                    sb.append("> 🧾 ").append(Receipts.headline(item.receipt)).append("\n\n")
                is ChatItem.MemoryTrace -> {}
                is ChatItem.TurnMark -> {}
            }
        }
        /**
         * Blocks add their own trailing blank lines and headers add a leading newline. Together
         * they can leave three or more newlines in a row, which this collapses to a single blank
         * line before ending with exactly one newline.
         */
        return sb.toString().replace(Regex("\n{3,}"), "\n\n").trimEnd() + "\n"
    }

    private fun tool(sb: StringBuilder, opts: Options, t: ChatItem.Tool) {
        // An error wins over done, and an unfinished tool shows "…".
        val status = if (t.isError) "✗" else if (t.done) "✓" else "…"
        // Only the first line of detail is kept, capped at 160 characters. Backticks become
        // apostrophes so the inline code span stays closed.
        val detail = t.detail?.lineSequence()?.firstOrNull()?.takeIf { it.isNotBlank() }
            ?.let { " — `${it.take(160).replace("`", "'")}`" } ?: ""
        // The counts appear only when added plus removed is above zero.
        val diff = if (t.added + t.removed > 0) " (+${t.added} −${t.removed})" else ""
        sb.append("> $status **${t.title}**$detail$diff\n")
        if (opts.diffs && !t.diff.isNullOrBlank()) {
            // Every diff line is prefixed with "> " so the fenced block stays inside the tool's
            // blockquote.
            sb.append(">\n> ```diff\n")
            sb.append(t.diff.lines().joinToString("\n") { "> $it" }).append("\n> ```\n")
        }
        sb.append("\n")
    }

    fun fileName(title: String, now: Long = System.currentTimeMillis()): String {
        // Locale.US keeps the stamp in ASCII digits, as in yyyyMMdd-HHmm.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date(now))
        // Whatever FileNames.safe returns is trimmed, whitespace runs become single hyphens and
        // the result is cut to 60 characters. For example "Fix build  now" gives "Fix-build-now",
        // and a blank result falls back to "chat".
        val safe = FileNames.safe(title, " ._-", Int.MAX_VALUE, ' ').trim().replace(Regex("\\s+"), "-").take(60).ifBlank { "chat" }
        return "$safe-$stamp.md"
    }
}
