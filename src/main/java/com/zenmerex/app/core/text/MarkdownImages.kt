package com.zenmerex.app.core.text

import java.net.URLDecoder
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.flavours.gfm.GFMFlavourDescriptor
import org.intellij.markdown.parser.MarkdownParser

object MarkdownImages {

    sealed interface Part {
        /** Обычный Markdown. */
        data class Text(val markdown: String) : Part

        /** Картинка, вынесенная отдельным куском. [url] — адрес, [alt] — подпись. */
        data class Image(val url: String, val alt: String) : Part
    }

    // Один переиспользуемый парсер на все вызовы.
    private val parser = MarkdownParser(GFMFlavourDescriptor())

    /**
     * Делит Markdown на куски текста и картинок в том порядке, в каком они стоят в тексте.
     *
     * Разбор идёт парсером, а не регуляркой: `![` внутри кода картинкой не считается.
     *
     * Отдельным куском выносится только картинка, стоящая прямо в абзаце верхнего уровня.
     * Остальные остаются в тексте с пометкой 🖼.
     */
    fun split(markdown: String): List<Part> {
        // Without "![" no image syntax can occur, so the parse is skipped.
        if (!markdown.contains("![")) return listOf(Part.Text(markdown))

        // Если парсер упал, отдаём текст целиком.
        val tree = runCatching { parser.buildMarkdownTreeFromString(markdown) }.getOrNull()
            ?: return listOf(Part.Text(markdown))

        val images = mutableListOf<ASTNode>()
        tree.walk(images)
        if (images.isEmpty()) return listOf(Part.Text(markdown))

        val out = mutableListOf<Part>()
        val buf = StringBuilder()
        var cursor = 0

        // Sorting keeps cursor non-decreasing for append(markdown, cursor, start). Images never
        // nest because walk stops at them, so the ranges don't overlap.
        for (img in images.sortedBy { it.startOffset }) {
            buf.append(markdown, cursor, img.startOffset)
            // Skipping to endOffset keeps the image source from being copied into the text as
            // well.
            cursor = img.endOffset

            // Only an inline-link image yields a url. For any other form url stays null and the
            // image remains in the text.
            val link = img.children.firstOrNull { it.type == MarkdownElementTypes.INLINE_LINK }
            val url = link?.let { destination(markdown, it) }
            val alt = link?.let { altOf(markdown, it) }.orEmpty()

            when {
                // Standalone wins even over being inside a link, and it needs a non-null url.
                url != null && standsAlone(img) -> {
                    buf.flush(out)
                    out += Part.Image(url, alt)
                }

                // Внутри ссылки картинку заменяет подпись: alt или имя файла.
                insideLink(img) -> {
                    // [![](a/b%20c.png)](x) becomes "🖼 b c.png" inside the link text.
                    buf.append("🖼 " + alt.ifBlank { url?.let(::nameOf) ?: "картинка" })
                }

                else -> {
                    // Исходник берётся дословно, чтобы не потерять заголовок и прочее, чего нет в дереве.
                    val raw = markdown.substring(img.startOffset, img.endOffset).removePrefix("!")

                    // Пустой alt заменяется именем файла.
                    val body = if (raw.startsWith("[")) "[🖼 " + raw.removePrefix("[").let {
                        // ![](p.png) becomes [🖼 p.png](p.png), and ![cat](x) becomes [🖼 cat](x),
                        // so the image turns into a link.
                        if (it.startsWith("]")) (url?.let(::nameOf) ?: "картинка") + it else it
                    } else raw
                    buf.append(body)
                }
            }
        }

        buf.append(markdown, cursor, markdown.length)
        // The final flush also drops a blank tail.
        buf.flush(out)
        return out
    }

    /** Адреса картинок, которые [split] выносит отдельными кусками. */
    fun inPlace(markdown: String): List<String> =
        split(markdown).filterIsInstance<Part.Image>().map { it.url }

    /**
     * Имя файла из адреса для подписи: без запроса и якоря, последний сегмент пути, раскодированный.
     * Если раскодировать не вышло, остаётся как есть; если имя пустое — весь адрес.
     *
     * `+` экранируется заранее, чтобы `URLDecoder` не превратил его в пробел.
     */
    fun nameOf(url: String): String {
        val noQuery = url.substringBefore('?').substringBefore('#')
        // Both separators count, and trailing ones are cut first, so "a/dir/" gives "dir".
        val segment = noQuery.trimEnd('/', '\\').substringAfterLast('/').substringAfterLast('\\')
        // "a/b+c%20d.png?x=1" gives "b+c d.png". A bad escape such as "%zz" throws, and the raw
        // segment is kept.
        return runCatching { URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8") }
            .getOrDefault(segment)
            .ifBlank { url }
    }

    /** Адрес по http или https, без учёта регистра. */
    fun isWeb(url: String): Boolean =
        url.startsWith("https://", ignoreCase = true) || url.startsWith("http://", ignoreCase = true)

    /** Собирает все узлы IMAGE в дереве; внутрь самих картинок не спускается. */
    private fun ASTNode.walk(out: MutableList<ASTNode>) {
        // Alt text in the image is never searched, so nested images are not collected twice.
        if (type == MarkdownElementTypes.IMAGE) out += this
        else children.forEach { it.walk(out) }
    }

    /** Картинка лежит прямо в абзаце верхнего уровня. */
    private fun standsAlone(img: ASTNode): Boolean {
        val paragraph = img.parent ?: return false
        if (paragraph.type != MarkdownElementTypes.PARAGRAPH) return false
        // An image in a list, quote or table cell fails here.
        return paragraph.parent?.type == MarkdownElementTypes.MARKDOWN_FILE
    }

    /** Среди предков картинки есть ссылка или текст ссылки. */
    private fun insideLink(img: ASTNode): Boolean {
        var p = img.parent
        while (p != null) {
            if (p.type == MarkdownElementTypes.INLINE_LINK || p.type == MarkdownElementTypes.LINK_TEXT) return true
            p = p.parent
        }
        return false
    }

    /** Адрес из LINK_DESTINATION без угловых скобок; null, если его нет или он пустой. */
    private fun destination(src: String, link: ASTNode): String? {
        val d = link.children.firstOrNull { it.type == MarkdownElementTypes.LINK_DESTINATION }
            ?.let { src.substring(it.startOffset, it.endOffset) }
            ?.trim()?.removePrefix("<")?.removeSuffix(">")
        // "<>" trims to blank and yields null.
        return d?.ifBlank { null }
    }

    private fun altOf(src: String, link: ASTNode): String =
        link.children.firstOrNull { it.type == MarkdownElementTypes.LINK_TEXT }
            ?.let { src.substring(it.startOffset, it.endOffset) }
            ?.removePrefix("[")?.removeSuffix("]")?.trim().orEmpty()

    /**
     * Отдаёт накопленный текст отдельным куском и очищает буфер. Переводы строк по краям и
     * хвостовые пробелы снимаются; ведущие пробелы — только если их меньше четырёх, иначе это
     * отступ кодового блока. Пустой текст куском не становится.
     */
    private fun StringBuilder.flush(out: MutableList<Part>) {
        val text = toString()
            .trim('\n').trimEnd()
            .let { if (it.takeWhile { c -> c == ' ' }.length < 4) it.trimStart(' ') else it }
        if (text.isNotBlank()) out += Part.Text(text)
        clear()
    }
}
