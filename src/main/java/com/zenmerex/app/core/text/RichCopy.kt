package com.zenmerex.app.core.text

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import org.intellij.markdown.IElementType
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.MarkdownTokenTypes
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.ast.getTextInNode
import org.intellij.markdown.flavours.gfm.GFMElementTypes
import org.intellij.markdown.flavours.gfm.GFMFlavourDescriptor
import org.intellij.markdown.flavours.gfm.GFMTokenTypes
import org.intellij.markdown.html.HtmlGenerator
import org.intellij.markdown.html.entities.EntityConverter
import org.intellij.markdown.parser.MarkdownParser

/**
 * Markdown turned into plain text, styled text and HTML.
 *
 * LaTeX is hidden from the parser by [MarkdownMath] and put back once the text is built.
 */
object RichCopy {

    class Clip(val plain: String, val html: String, val markdown: String)

    /** Styles for [toStyled]; a null style leaves that part plain. */
    class Look(
        val bold: SpanStyle? = null,
        val italic: SpanStyle? = null,
        val strikethrough: SpanStyle? = null,
        val code: SpanStyle? = null,
        val link: SpanStyle? = null,
        /** Per level; null leaves the heading plain. */
        val heading: ((Int) -> SpanStyle)? = null,
        val codeBlock: SpanStyle? = null,
        val quote: SpanStyle? = null,
        val tableHeader: SpanStyle? = null,
        val cellSeparator: String = "\t",
    )

    private val flavour = GFMFlavourDescriptor()

    // Markup tokens left out of the text wherever isMark says they act as markup.
    private val skipTokens = setOf(
        MarkdownTokenTypes.EMPH, MarkdownTokenTypes.BACKTICK, GFMTokenTypes.TILDE,
        MarkdownTokenTypes.LBRACKET, MarkdownTokenTypes.RBRACKET,
        MarkdownTokenTypes.LPAREN, MarkdownTokenTypes.RPAREN,
        MarkdownTokenTypes.EXCLAMATION_MARK,
        MarkdownTokenTypes.ATX_HEADER, MarkdownTokenTypes.SETEXT_1, MarkdownTokenTypes.SETEXT_2,
        MarkdownTokenTypes.BLOCK_QUOTE, MarkdownTokenTypes.LIST_BULLET, MarkdownTokenTypes.LIST_NUMBER,
        MarkdownTokenTypes.CODE_FENCE_START, MarkdownTokenTypes.CODE_FENCE_END, MarkdownTokenTypes.FENCE_LANG,
        MarkdownTokenTypes.HORIZONTAL_RULE, MarkdownTokenTypes.LT, MarkdownTokenTypes.GT,
        GFMTokenTypes.TABLE_SEPARATOR, GFMTokenTypes.CHECK_BOX,
    )

    private val linkParts = setOf(
        MarkdownElementTypes.INLINE_LINK, MarkdownElementTypes.IMAGE,
        MarkdownElementTypes.LINK_TEXT, MarkdownElementTypes.LINK_LABEL, MarkdownElementTypes.LINK_DESTINATION,
        MarkdownElementTypes.LINK_TITLE,
        MarkdownElementTypes.FULL_REFERENCE_LINK, MarkdownElementTypes.SHORT_REFERENCE_LINK,
        MarkdownElementTypes.AUTOLINK, MarkdownElementTypes.LINK_DEFINITION,
    )

    private val headings = mapOf(
        MarkdownElementTypes.ATX_1 to 1, MarkdownElementTypes.ATX_2 to 2, MarkdownElementTypes.ATX_3 to 3,
        MarkdownElementTypes.ATX_4 to 4, MarkdownElementTypes.ATX_5 to 5, MarkdownElementTypes.ATX_6 to 6,
        MarkdownElementTypes.SETEXT_1 to 1, MarkdownElementTypes.SETEXT_2 to 2,
    )

    /**
     * A new parser is built for every call; only the flavour is shared.
     */
    private fun parse(src: String) = MarkdownParser(flavour).buildMarkdownTreeFromString(src)

    /** The HTML body of the markdown; formulas come back as their escaped source. */
    fun toHtml(src: String): String {
        val m = MarkdownMath.mark(src)
        val html = HtmlGenerator(m.markdown, parse(m.markdown), flavour, false).generateHtml()
            .removePrefix("<body>").removeSuffix("</body>")
        return if (m.formulas.isEmpty()) html
        else buildString {
            // Each character of the generated HTML is looked up in the formula map, and one that
            // is a key there is replaced by its formula's source. The placeholders are single
            // characters, so the HTML generator passes them through as text.
            for (c in html) m.formulas[c]?.let {
                // "&" is escaped first. Otherwise the "&lt;" and "&gt;" produced by the next two
                // replaces would have their own "&" escaped a second time.
                append(it.source.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
            } ?: append(c)
        }
    }

    /** The text of [toStyled] without any styles. */
    fun toPlain(src: String): String = toStyled(src, Look()).text

    /** Plain text with image captions and no list markers, one line between blocks. */
    fun plainWords(src: String): String = withMath(src) {
        // Blocks are joined by one new line, unlike the blank line used by toStyled.
        Styler(it, Look(), listMarkers = false).blocks(parse(it), 0).join("\n").trimmed()
    }.text

    /** Plain text with list markers and without image captions, blocks separated by a blank line. */
    fun drawnWords(src: String): String = withMath(src) {
        Styler(it, Look(), pictures = false).blocks(parse(it), 0).join("\n\n").trimmed()
    }.text

    fun toStyled(src: String, look: Look): AnnotatedString = withMath(src) {
        Styler(it, look).blocks(parse(it), 0).join("\n\n").trimmed()
    }

    /** Runs [block] on the markdown with its formulas hidden, then puts them back. */
    private fun withMath(src: String, block: (String) -> AnnotatedString): AnnotatedString {
        val m = MarkdownMath.mark(src)
        // The formulas are put back into the finished styled text, so the placeholder characters
        // must pass through parsing and styling intact.
        return m.restore(block(m.markdown))
    }

    /** The markdown for the clipboard: its plain text, its HTML and the source as it is. */
    fun of(src: String) = Clip(toPlain(src), toHtml(src), src)

    /** Text taken as it is, without markdown; the HTML is escaped and turns new lines into `<br>`. */
    fun asWritten(text: String) = Clip(
        plain = text,
        html = "<p>${text.replace("&", "&amp;").replace("<", "&lt;")
            .replace(">", "&gt;").replace("\"", "&quot;").replace("\n", "<br>")}</p>",
        markdown = text,
    )

    /** Runs [block] inside [style], or without a style when it is null. */
    private inline fun AnnotatedString.Builder.styled(style: SpanStyle?, block: () -> Unit) {
        if (style == null) block() else { pushStyle(style); block(); pop() }
    }

    /** Walks the markdown tree into styled blocks. */
    private class Styler(
        private val src: String,
        private val look: Look,
        private val pictures: Boolean = true,
        private val listMarkers: Boolean = true,
    ) {
        fun blocks(parent: ASTNode, indent: Int): List<AnnotatedString> =
            parent.children.flatMap { n ->
                when (n.type) {
                    MarkdownElementTypes.PARAGRAPH -> listOf(inline(n).trimmed())
                    in headings -> listOf(inline(n).trimmed().styled(look.heading?.invoke(headings.getValue(n.type))))
                    MarkdownElementTypes.UNORDERED_LIST, MarkdownElementTypes.ORDERED_LIST ->
                        listOf(list(n, indent))
                    MarkdownElementTypes.CODE_FENCE, MarkdownElementTypes.CODE_BLOCK -> listOf(code(n))
                    // Each block inside the quote is styled on its own, so the blank line between
                    // them carries no quote style.
                    MarkdownElementTypes.BLOCK_QUOTE ->
                        blocks(n, indent).map { it.styled(look.quote) }
                    GFMElementTypes.TABLE -> listOf(table(n))
                    // Raw HTML blocks are kept as their source text, not rendered.
                    MarkdownElementTypes.HTML_BLOCK -> listOf(AnnotatedString(n.getTextInNode(src).toString().trim()))
                    MarkdownElementTypes.MARKDOWN_FILE, MarkdownElementTypes.LIST_ITEM ->
                        blocks(n, indent)
                    else -> emptyList()
                }
            }.filter { it.isNotEmpty() }

        /**
         * Each nesting level adds two spaces. An item's later paragraphs are padded two spaces
         * past the marker column whatever the marker's width, e.g. "  b" under "• a", and also
         * under "10. a".
         */
        private fun list(list: ASTNode, indent: Int): AnnotatedString {
            val ordered = list.type == MarkdownElementTypes.ORDERED_LIST
            val lines = list.children
                .filter { it.type == MarkdownElementTypes.LIST_ITEM }
                .flatMap { item ->
                    // The source's own number, so 1. 1. 1. is kept as written; nothing is renumbered.
                    val number = item.children
                        .firstOrNull { it.type == MarkdownTokenTypes.LIST_NUMBER }
                        ?.let { it.getTextInNode(src).toString().trim() }
                    // Only the first non-empty paragraph or code fence of an item gets the marker;
                    // later ones get the continuation padding.
                    var first = true
                    // Each nesting level indents by two more spaces.
                    val pad = " ".repeat(indent)
                    item.children.mapNotNull { n ->
                        val text = when (n.type) {
                            MarkdownElementTypes.PARAGRAPH -> inline(n).trimmed()
                            MarkdownElementTypes.UNORDERED_LIST, MarkdownElementTypes.ORDERED_LIST ->
                                list(n, indent + 2)
                            // Inside an item, only paragraphs, nested lists and fenced code are
                            // kept. Indented code, quotes and tables there are left out.
                            MarkdownElementTypes.CODE_FENCE -> code(n)
                            else -> null
                        }
                        text?.takeIf { it.isNotEmpty() }?.let {
                            // A number the source left out is the first one, not the absence of one.
                            // A nested list carries its own indent; nothing else is added to it.
                            when {
                                n.type == MarkdownElementTypes.UNORDERED_LIST ||
                                    n.type == MarkdownElementTypes.ORDERED_LIST -> it
                                first -> {
                                    first = false
                                    val marker = if (listMarkers)
                                        pad + (if (ordered) (number ?: "1.") else "•") + " " else ""
                                    AnnotatedString(marker) + it
                                }
                                else -> AnnotatedString("$pad  ") + it
                            }
                        }
                    }
                }
            return lines.join("\n")
        }

        /**
         * Only the content lines and line ends are kept, so fence lines and the language tag
         * vanish. The trim removes only newlines, so leading indentation on the first line
         * survives.
         */
        private fun code(n: ASTNode): AnnotatedString {
            val raw = n.children
                .filter {
                    it.type == MarkdownTokenTypes.CODE_FENCE_CONTENT ||
                        it.type == MarkdownTokenTypes.CODE_LINE ||
                        it.type == MarkdownTokenTypes.EOL
                }
                .joinToString("") { it.getTextInNode(src) }
                .trim('\n')
            return AnnotatedString(raw).styled(look.codeBlock)
        }

        private fun table(t: ASTNode): AnnotatedString {
            // The delimiter row is neither HEADER nor ROW, so it never appears in the output.
            val rows = t.children
                .filter { it.type == GFMElementTypes.HEADER || it.type == GFMElementTypes.ROW }
                .map { row ->
                    val line = row.children
                        .filter { it.type == GFMTokenTypes.CELL }
                        .map { inline(it).trimmed() }.join(look.cellSeparator)
                    if (row.type == GFMElementTypes.HEADER) line.styled(look.tableHeader) else line
                }
            return rows.join("\n")
        }

        /** `inCode` carries down the walk, so text inside a code span is copied raw, without its backquotes. */
        private fun inline(n: ASTNode): AnnotatedString = AnnotatedString.Builder()
            .also { out -> inlineInto(n, out, inCode = false) }.toAnnotatedString()

        private fun inlineInto(n: ASTNode, out: AnnotatedString.Builder, inCode: Boolean) {
            for (c in n.children) {
                when {
                    // Inside a code span, leaf text is copied as written. It skips the entity
                    // decoding and the markup dropping below, so "&amp;" or "*" stay literal. Only
                    // the backquotes are dropped.
                    inCode && c.children.isEmpty() -> when (c.type) {
                        MarkdownTokenTypes.BACKTICK -> {}
                        else -> out.append(c.getTextInNode(src).toString())
                    }
                    // A markup token is dropped only when it is a leaf and isMark accepts it for
                    // this parent. Anything else falls through and is kept as text.
                    c.type in skipTokens && c.children.isEmpty() && isMark(c.type, n.type) -> {}
                    c.type == MarkdownElementTypes.INLINE_LINK ||
                        c.type == MarkdownElementTypes.FULL_REFERENCE_LINK ||
                        c.type == MarkdownElementTypes.SHORT_REFERENCE_LINK -> {
                            // Only the visible text of a link is kept; its destination and title
                            // are dropped. A short reference link has only a label, so the label
                            // stands in when there is no LINK_TEXT.
                            val text = c.children.firstOrNull { it.type == MarkdownElementTypes.LINK_TEXT }
                                ?: c.children.firstOrNull { it.type == MarkdownElementTypes.LINK_LABEL }
                            text?.let { out.styled(look.link) { inlineInto(it, out, false) } }
                        }
                    c.type == MarkdownElementTypes.IMAGE -> {
                        // Only an inline image yields its caption. An image without an INLINE_LINK
                        // child adds nothing.
                        if (pictures) c.children
                            .firstOrNull { it.type == MarkdownElementTypes.INLINE_LINK }
                            ?.children?.firstOrNull { it.type == MarkdownElementTypes.LINK_TEXT }
                            ?.let { inlineInto(it, out, false) }
                    }
                    c.type == MarkdownElementTypes.AUTOLINK ->
                        // Shown without the angle brackets.
                        out.styled(look.link) { out.append(c.getTextInNode(src).toString().trim('<', '>')) }
                    c.type == MarkdownTokenTypes.EOL -> out.append('\n')
                    // A two-space line end keeps its break.
                    c.type == MarkdownTokenTypes.HARD_LINE_BREAK -> out.append('\n')
                    c.children.isEmpty() -> out.append(characters(c.getTextInNode(src)))
                    else -> spanOf(c.type).let { span ->
                        if (span == null) inlineInto(c, out, inCode || c.type == MarkdownElementTypes.CODE_SPAN)
                        else out.styled(span) { inlineInto(c, out, inCode || c.type == MarkdownElementTypes.CODE_SPAN) }
                    }
                }
            }
        }

        // A marker is an emphasis mark, a link piece, a closer. A character in running prose that only looks like one is kept.
        private fun isMark(type: IElementType, parent: IElementType): Boolean = when (type) {
            // An asterisk or underscore outside emphasis stays, so "2 * 3" keeps its "*".
            MarkdownTokenTypes.EMPH -> parent == MarkdownElementTypes.EMPH || parent == MarkdownElementTypes.STRONG
            GFMTokenTypes.TILDE -> parent == GFMElementTypes.STRIKETHROUGH
            MarkdownTokenTypes.BACKTICK -> parent == MarkdownElementTypes.CODE_SPAN
            MarkdownTokenTypes.LBRACKET, MarkdownTokenTypes.RBRACKET,
            MarkdownTokenTypes.LPAREN, MarkdownTokenTypes.RPAREN,
            MarkdownTokenTypes.EXCLAMATION_MARK, MarkdownTokenTypes.LT, MarkdownTokenTypes.GT -> parent in linkParts
            else -> true
        }

        /**
         * The converter returns HTML-escaped text, and these replaces turn it back into
         * characters. "&amp;" goes last so that a source "&amp;lt;" ends as the text "&lt;" and
         * not as "<".
         */
        private fun characters(text: CharSequence) =
            EntityConverter.replaceEntities(text, true, true)
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&")

        private fun spanOf(type: IElementType) = when (type) {
            MarkdownElementTypes.STRONG -> look.bold
            MarkdownElementTypes.EMPH -> look.italic
            GFMElementTypes.STRIKETHROUGH -> look.strikethrough
            MarkdownElementTypes.CODE_SPAN -> look.code
            else -> null
        }
    }

    /**
     * An empty string is returned as it is, so no zero-length span is added.
     */
    private fun AnnotatedString.styled(style: SpanStyle?): AnnotatedString =
        if (style == null || isEmpty()) this else AnnotatedString.Builder().apply {
            pushStyle(style); append(this@styled); pop()
        }.toAnnotatedString()

    private fun List<AnnotatedString>.join(separator: String) = AnnotatedString.Builder().apply {
        // The separator is appended unstyled, between parts only; an empty list gives "".
        forEachIndexed { i, part -> if (i > 0) append(separator); append(part) }
    }.toAnnotatedString()

    /** Only the ends get walked; the middle comes along as one range. */
    private fun AnnotatedString.trimmed(): AnnotatedString {
        // All-whitespace input becomes the empty string. subSequence clips the spans to the kept
        // range.
        val start = text.indexOfFirst { !it.isWhitespace() }
        if (start < 0) return AnnotatedString("")
        return subSequence(start, text.indexOfLast { !it.isWhitespace() } + 1)
    }
}
