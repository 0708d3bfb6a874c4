package com.zenmerex.app.core.model

import com.zenmerex.app.core.contracts.ActionFailure
import com.zenmerex.app.core.contracts.ActionFailureKind
import com.zenmerex.app.core.people.PeopleFiles
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Пересылка сообщений: метаданные пересылки, их разбор обратно и текст
 *  пересылки для получателя и для агента.
 */
object Forwards {
    const val META = "homeagentForwardV1"
    const val HIDDEN_META = "homeagentForwardHiddenV1"
    /** Предел размера вложения, которое ещё пересылается. */
    const val AGENT_MAX_BYTES: Long = 2_000L * 1024 * 1024
    /** Потолок длины текста одного пересланного сообщения. */
    const val MAX_TEXT = 20_000

    /** Скрытые метаданные пересылки: версия и комментарий. */
    fun hiddenMeta(comment: String): JsonObject = JsonObject(mapOf(
        "v" to JsonPrimitive(1),
        "comment" to JsonPrimitive(comment.trim()),
    ))

    /** Отказ для файла больше допустимого размера. */
    fun tooBig(name: String, limit: Long): ActionFailure = ActionFailure(
        ActionFailureKind.Unsupported,
        "«$name» больше ${PeopleFiles.sizeLabel(limit)} — такие файлы не пересылаются",
    )

    /** Убирает из пересылки файлы и вложения, похожие на ключи или пароли, и
     *  вложения больше AGENT_MAX_BYTES; их имена переносятся в список
     *  недоступных вместе с причиной отказа. */
    fun forPerson(ref: ForwardRef): ForwardRef = ref.copy(items = ref.items.map { m ->
        val refused = ActionFailure(
            ActionFailureKind.Forbidden,
            "похоже на ключ или пароль",
        )
        // Files are checked by name only, while attachments are also checked by path, falling back
        // to localPath.
        val (files, secretFiles) = m.files.partition { !SecretFiles.looksSecret(it.name) }
        val (secrets, rest) = m.attachments.partition { SecretFiles.looksSecret(it.name, it.path ?: it.localPath) }
        // A missing size counts as 0, so an attachment of unknown size is always kept. The limit
        // is 2,097,152,000 bytes.
        val (attachmentsFit, tooBigForAgent) = rest.partition {
            (it.sizeBytes ?: 0L) <= AGENT_MAX_BYTES
        }
        // The message object is reused unchanged when nothing was removed.
        if (secretFiles.isEmpty() && secrets.isEmpty() && tooBigForAgent.isEmpty()) m else m.copy(
            files = files,
            attachments = attachmentsFit,
            unavailableAttachments = m.unavailableAttachments +
                (secretFiles.map { it.name } + secrets.map { it.name })
                    .map { ForwardFileIssue(it, refused) } +
                tooBigForAgent.map {
                    ForwardFileIssue(it.name, tooBig(it.name, AGENT_MAX_BYTES))
                },
        )
    })

    /** Имена файлов и вложений пересылки, похожих на ключи или пароли, в порядке сообщений. */
    fun secrets(ref: ForwardRef): List<String> = ref.items.flatMap { m ->
        m.files.filter { SecretFiles.looksSecret(it.name) }.map { it.name } +
            m.attachments.filter { SecretFiles.looksSecret(it.name, it.path ?: it.localPath) }.map { it.name }
    }

    /** Метаданные пересылки: откуда переслано и сами сообщения с авторами. */
    fun meta(f: ForwardRef): JsonObject = JsonObject(buildMap {
        put("v", JsonPrimitive(1))
        // This is omitted when null, and parse reads it back as null.
        f.fromSessionId?.let { put("fromSessionId", JsonPrimitive(it)) }
        put("fromTitle", JsonPrimitive(f.fromTitle))
        put("items", JsonArray(f.items.map { m ->
            JsonObject(buildMap {
                put("author", JsonPrimitive(m.author))
                // The limit applies after attachment lines are added, so a long text can cut off
                // trailing file or transcript lines.
                put("text", JsonPrimitive(withFiles(m).take(MAX_TEXT)))
                put("mine", JsonPrimitive(m.mine))
                m.id?.let { put("id", JsonPrimitive(it)) }
                m.seq?.let { put("seq", JsonPrimitive(it)) }
            })
        }))
    })

    fun parse(meta: JsonElement?): ForwardRef? {
        val h = meta[META].obj ?: return null
        // Messages without an author are dropped. If none remain, the whole forward is treated as
        // absent.
        val items = h["items"].arr?.mapNotNull { e ->
            ForwardedMessage(
                author = e["author"].str ?: return@mapNotNull null,
                text = e["text"].str ?: "",
                mine = e["mine"].bool == true,
                id = e["id"].str,
                seq = e["seq"].long,
            )
        }?.takeIf { it.isNotEmpty() } ?: return null
        // A missing title falls back to "чат", and a missing session id stays null.
        return ForwardRef(h["fromSessionId"].str, h["fromTitle"].str ?: "чат", items)
    }

    fun header(f: ForwardRef): String {
        // The author is shown only when every forwarded message has the same author.
        val authors = f.items.map { it.author }.distinct()
        return "Переслано из «${f.fromTitle}»" + if (authors.size == 1) " · ${authors.single()}" else ""
    }

    // ── текст ── //

    private fun quote(text: String): String =
        text.take(MAX_TEXT).trimEnd().lines()
            .joinToString("\n") { if (it.isBlank()) ">" else "> $it" }

    fun speaks(f: PeopleFiles.Ref): Boolean = f.isVoice || f.isRound

    /** Строка с расшифровкой голосового или видеосообщения; пустая расшифровка — null. */
    fun transcriptLine(f: PeopleFiles.Ref, text: String): String? =
        text.trim().takeIf { it.isNotBlank() }?.let {
            val label = if (f.isRound) "Расшифровка видеосообщения" else "Расшифровка голосового"
            "$label: $it"
        }

    /** Текст сообщения с его вложениями: для файлов — плейсхолдер (если все они
     *  картинки или среди них есть голосовые и кружки) или строка «📎 имя» на
     *  каждый; строка на каждое вложение, не упомянутое в тексте; недоступные
     *  файлы; расшифровки в конце. Без вложений — сам текст. */
    fun withFiles(m: ForwardedMessage): String {
        // An attachment whose name already appears in the message text gets no separate line.
        val graphical = m.attachments.filterNot { m.text.contains(it.name) }
        // Without any files, the text is returned untrimmed. Otherwise it is trimmed at the end
        // and blank parts are dropped.
        if (m.files.isEmpty() && m.attachments.isEmpty() && m.unavailableAttachments.isEmpty()) return m.text
        val lines = buildList {
            // A single placeholder replaces per-file lines when all files are images or any is a
            // voice or round message.
            if (m.files.isNotEmpty()) add(
                if (m.files.all { it.isImage } || m.files.any(::speaks)) PeopleFiles.placeholderText(m.files)
                else m.files.joinToString("\n") { "📎 ${it.name}" },
            )
            graphical.forEach { attachment ->
                add((if (attachment.mimeType?.startsWith("image/") == true) "📷 " else "📎 ") + attachment.name)
            }
            m.unavailableAttachments.forEach { add(unavailableLine(it.name)) }
            // Расшифровки голосовых и кружков — отдельными строками после вложений.
            m.files.forEach { f -> m.transcripts[f.blob]?.let { transcriptLine(f, it) }?.let { add(it) } }
        }
        return (listOf(m.text.trimEnd()) + lines).filter { it.isNotBlank() }.joinToString("\n")
    }

    private const val UNAVAILABLE = " (файл недоступен)"
    fun unavailableLine(name: String): String = "📎 $name$UNAVAILABLE"

    /** Помечает строки «📎 имя» или «📷 имя» указанных файлов как недоступные;
     *  для файлов без такой строки добавляет её в конец. */
    fun unavailable(text: String, names: List<String>): String {
        if (names.isEmpty()) return text
        // Blank text starts empty, so added lines get no leading empty line.
        val lines = if (text.isBlank()) mutableListOf() else text.lines().toMutableList()
        names.forEach { name ->
            val i = lines.indexOfFirst { it == "📎 $name" || it == "📷 $name" }
            // Only the first line matching a name is marked. A repeated name no longer matches its
            // marked line, so it is appended again: names ["a", "a"] with text "📎 a" give two "📎 a
            // (файл недоступен)" lines.
            if (i >= 0) lines[i] = lines[i] + UNAVAILABLE else lines += unavailableLine(name)
        }
        return lines.joinToString("\n")
    }

    /** Текст пересылки: каждое сообщение с вложениями и комментарий, через пустую строку. */
    fun ownText(f: ForwardRef, comment: String): String =
        (f.items.map { withFiles(it).take(MAX_TEXT) } + comment.trim())
            .filter { it.isNotBlank() }.joinToString("\n\n")

    /** Текст для агента: пересланные сообщения цитатой с указанием авторов и комментарий после них. */
    fun agentText(f: ForwardRef, comment: String): String = buildString {
        // A single message puts its author in the heading. Several messages each get a bold author
        // line.
        if (f.items.size == 1) {
            val m = f.items.single()
            append("Пересланное сообщение из чата «${f.fromTitle}» (")
            append(if (m.mine) "моё" else "автор: ${m.author}").append("):\n")
            append(quote(withFiles(m)))
        } else {
            append("Пересланные сообщения из чата «${f.fromTitle}»:\n")
            f.items.forEachIndexed { i, m ->
                if (i > 0) append("\n>\n")
                append("> **").append(if (m.mine) "Я" else m.author).append(":**\n")
                append(quote(withFiles(m)))
            }
        }
        if (comment.isNotBlank()) append("\n\n").append(comment.trim())
    }
}
