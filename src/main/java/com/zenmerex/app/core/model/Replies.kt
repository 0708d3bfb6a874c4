package com.zenmerex.app.core.model

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Ответ на конкретное сообщение ([ReplyRef]): сериализация метки в `meta`,
 * очистка превью цитаты и текст цитаты для агента.
 */
object Replies {
    /** Ключ ответа в `meta`. */
    const val META = "homeagentReplyToV1"

    // Лимиты превью: символов и строк.
    private const val MAX_CHARS = 300
    private const val MAX_LINES = 4

    private val HEADING = Regex("^#{1,6}\\s+")
    private val QUOTE = Regex("^(>\\s?)+")
    private val BULLET = Regex("^[*+]\\s+")
    private val IMAGE = Regex("!\\[([^\\]]*)]\\([^)]*\\)")
    private val LINK = Regex("\\[([^\\]]+)]\\([^)]*\\)")
    private val EMPHASIS = Regex("\\*\\*|__|~~|`")

    /** Сериализация [ReplyRef] в объект для `meta`; пустые id/seq/localId опускаются. */
    fun meta(r: ReplyRef): JsonObject = JsonObject(buildMap<String, JsonElement> {
        // Version marker written on every reply; parse never reads it back.
        put("v", JsonPrimitive(1))
        r.id?.let { put("id", JsonPrimitive(it)) }
        r.seq?.let { put("seq", JsonPrimitive(it)) }
        r.localId?.let { put("localId", JsonPrimitive(it)) }
        put("author", JsonPrimitive(r.author))
        put("excerpt", JsonPrimitive(r.excerpt))
        put("mine", JsonPrimitive(r.mine))
    })

    /** Разбор ответа из `meta`; без объекта ответа или без `author` — null. */
    fun parse(meta: JsonElement?): ReplyRef? {
        val o = meta[META].obj ?: return null
        // A reply without an author is dropped entirely, while missing ids, excerpt or mine fall
        // back to null, empty and false.
        return ReplyRef(
            id = o["id"].str,
            seq = o["seq"].long,
            localId = o["localId"].str,
            author = o["author"].str ?: return null,
            excerpt = o["excerpt"].str.orEmpty(),
            mine = o["mine"].bool == true,
        )
    }

    /**
     * Убирает markdown-разметку из строки: заголовки, цитаты, выделение;
     * маркер списка заменяет на «• », ссылку — её текстом,
     * картинку — её alt или словом «картинка».
     */
    fun plain(line: String): String {
        var s = line.trim()
        s = HEADING.replace(s, "")
        s = QUOTE.replace(s, "")
        s = BULLET.replace(s, "• ")
        // Images must be handled before links, or LINK would match the bracket part of an image
        // and leave a stray "!".
        s = IMAGE.replace(s) { it.groupValues[1].ifBlank { "картинка" } }
        s = LINK.replace(s) { it.groupValues[1] }
        return EMPHASIS.replace(s, "").trim()
    }

    /** Первая непустая строка превью (без пробелов по краям) или пустая строка. */
    fun firstLine(excerpt: String): String =
        excerpt.lineSequence().firstOrNull { it.isNotBlank() }?.trim().orEmpty()

    /**
     * Превью текста: без строк-ограждений ```, очищенные от разметки непустые
     * строки, не больше [MAX_LINES] строк и [MAX_CHARS] символов; при обрезке
     * в конце ставится «…».
     */
    fun excerpt(text: String): String {
        val lines = text.lines()
            .filterNot { it.trimStart().startsWith("```") }
            .map(::plain)
            .filter { it.isNotEmpty() }

        val out = ArrayList<String>()
        var used = 0
        var clipped = false
        for (line in lines) {
            // Checking here, before adding, means exactly four lines or exactly 300 characters get
            // no ellipsis; only a further line marks the text clipped.
            if (out.size == MAX_LINES || used >= MAX_CHARS) {
                clipped = true
                break
            }
            // Newlines are not counted: lines of 120, 120 and 100 characters keep 120, 120 and the
            // first 60 of the third.
            val room = MAX_CHARS - used
            if (line.length > room) {
                out.add(line.take(room).trimEnd())
                clipped = true
                break
            }
            out.add(line)
            used += line.length
        }

        if (clipped && out.isNotEmpty()) {
            // Trailing punctuation and spaces give way to the ellipsis, so "Done." becomes
            // "Done…".
            out[out.lastIndex] = out.last().trimEnd('.', ',', ';', ':', ' ') + '\u2026'
        }
        return out.joinToString("\n")
    }

    /**
     * Текст для агента: цитата (`> …`) с заголовком об авторе и, если тело
     * не пустое, само сообщение через пустую строку.
     */
    fun agentText(r: ReplyRef, text: String): String =
        run {
            val head = if (r.mine) "Ответ на моё сообщение:" else "Ответ на сообщение — ${r.author}:"
            (listOf(head) + r.excerpt.lines().filter { it.isNotBlank() })
                .joinToString("\n") { "> $it" } +
                (if (text.isBlank()) "" else "\n\n$text")
        }
}
