/*
 * Renders a chat message's markdown, which can hold images, display math, inline formulas, code
 * blocks and tables. ChatMarkdown splits the text into image, text and display-math parts and
 * draws each part in order. Text parts go through MarkdownBlock, which lays out inline formulas
 * when there are any, then through MarkdownDocument, which renders them with the library's
 * Markdown and an annotator that swaps formula placeholder characters for inline content. Code
 * fences and blocks are cut out of the source by codeSource and shown in CopyableCode, and tables
 * are measured and placed by ChatTable using tableColumnWidths. LocalMarkdownPartStart tells
 * nested components where the text part being drawn starts in the whole message, or null when that
 * is not known.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenmerex.app.core.text.MarkdownImages
import com.zenmerex.app.core.text.MarkdownMath
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.sideways
import com.zenmerex.app.ui.emoji.EmojiCatalogCache
import com.zenmerex.app.ui.emoji.emojiFamily
import com.zenmerex.app.ui.emoji.rememberEmojiText
import com.zenmerex.app.ui.emoji.withEmojiFont
import com.mikepenz.markdown.annotator.annotatorSettings
import com.mikepenz.markdown.annotator.buildMarkdownAnnotatedString
import com.mikepenz.markdown.compose.LocalMarkdownColors
import com.mikepenz.markdown.compose.LocalMarkdownDimens
import com.mikepenz.markdown.compose.LocalMarkdownInlineContent
import com.mikepenz.markdown.compose.components.MarkdownComponent
import com.mikepenz.markdown.compose.components.MarkdownComponents
import com.mikepenz.markdown.model.MarkdownDimens
import com.mikepenz.markdown.model.MarkdownPadding
import com.mikepenz.markdown.model.markdownDimens
import com.mikepenz.markdown.model.markdownPadding
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.CompositionLocalProvider
import com.mikepenz.markdown.compose.components.markdownComponents
import com.mikepenz.markdown.compose.elements.material.MarkdownBasicText
import com.mikepenz.markdown.compose.extendedspans.ExtendedSpans
import com.mikepenz.markdown.compose.extendedspans.RoundedCornerSpanPainter
import com.mikepenz.markdown.compose.extendedspans.drawBehind
import com.mikepenz.markdown.m3.Markdown
import com.mikepenz.markdown.m3.markdownColor
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import com.mikepenz.markdown.m3.markdownTypography
import com.mikepenz.markdown.model.DefaultMarkdownTypography
import com.mikepenz.markdown.model.MarkdownAnnotator
import com.mikepenz.markdown.model.MarkdownColors
import com.mikepenz.markdown.model.MarkdownExtendedSpans
import com.mikepenz.markdown.model.MarkdownTypography
import com.mikepenz.markdown.model.markdownAnnotator
import com.mikepenz.markdown.model.markdownAnnotatorConfig
import com.mikepenz.markdown.model.markdownExtendedSpans
import com.mikepenz.markdown.model.markdownInlineContent
import com.mikepenz.markdown.model.rememberMarkdownState
import com.mikepenz.markdown.utils.getUnescapedTextInNode

import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.MarkdownTokenTypes
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.ast.findChildOfType
import org.intellij.markdown.ast.getTextInNode
import org.intellij.markdown.flavours.gfm.GFMElementTypes
import org.intellij.markdown.flavours.gfm.GFMFlavourDescriptor
import org.intellij.markdown.flavours.gfm.GFMTokenTypes
import org.intellij.markdown.parser.MarkdownParser

import kotlinx.coroutines.delay

/**
 * Splits the message into parts and draws them one after another; a message that is a single text
 * part is drawn directly with the caller's modifier, and every other case is stacked in a Column.
 */
@Suppress("LongParameterList")
@Composable
internal fun ChatMarkdown(
    content: String,
    colors: MarkdownColors,
    typography: MarkdownTypography = markdownTypography(),
    modifier: Modifier = Modifier.fillMaxSize(),
    components: MarkdownComponents = ChatMarkdownComponents,
    padding: MarkdownPadding = markdownPadding(),
    dimens: MarkdownDimens = markdownDimens(),
) {
    // Keyed on content, so the split runs again only when the message text changes.
    val parts = remember(content) {
        // Images are split out first; the remaining text is split around display math.
        MarkdownImages.split(content).flatMap { part ->
            if (part is MarkdownImages.Part.Text) MarkdownMath.split(part.markdown) else listOf(part)
        }
    }
    // singleOrNull gives null for zero parts or for several, so an empty split, a lone image and a
    // lone display formula all take the Column branch.
    when (val only = parts.singleOrNull()) {
        is MarkdownMath.Part.Text -> CompositionLocalProvider(LocalMarkdownPartStart provides 0.takeIf { only.marked.formulas.isEmpty() }) {
            MarkdownBlock(only.marked, colors, typography, modifier, components, padding, dimens)
        }
        else -> Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Each text part without formulas is found in the whole text, after the part before it.
            var from = 0
            // Parts keep their split order, so the search position only moves forward.
            for (part in parts) {
                when (part) {
                    is MarkdownMath.Part.Text -> {
                        // Only parts without formulas are looked up, and a miss gives null. For
                        // example, a part "abc" found at offset 10 moves the search to 13, so a
                        // later identical "abc" cannot match offset 10 again.
                        val start = part.marked.takeIf { it.formulas.isEmpty() }
                            ?.let { content.indexOf(it.markdown, from).takeIf { at -> at >= 0 } }
                        // The search position advances only on a hit, so one part that is not
                        // found does not stop the parts after it from being found.
                        if (start != null) from = start + part.marked.markdown.length
                        // A null start is provided explicitly, which hides any value set further
                        // out.
                        CompositionLocalProvider(LocalMarkdownPartStart provides start) {
                            MarkdownBlock(part.marked, colors, typography, Modifier.fillMaxWidth(), components, padding, dimens)
                        }
                    }
                    is MarkdownMath.Part.Block ->
                        MathBlock(part.formula, typography.paragraph, typography.code, colors)
                    is MarkdownImages.Part.Image -> InlineImage(part)
                }
            }
        }
    }
}

// Markdown without inline formulas skips measuring the available width for math.
@Composable
private fun MarkdownBlock(
    marked: MarkdownMath.Marked,
    colors: MarkdownColors,
    typography: MarkdownTypography,
    modifier: Modifier,
    components: MarkdownComponents,
    padding: MarkdownPadding,
    dimens: MarkdownDimens,
) {
    // Without formulas nothing depends on the width, so the BoxWithConstraints is skipped.
    if (marked.formulas.isEmpty()) {
        MarkdownDocument(marked, MathContent.None, colors, typography, modifier, components, padding, dimens)
        return
    }
    BoxWithConstraints(modifier) {
        // The maximum width in pixels, or null when the width is unbounded; the cast makes both
        // branches Float?.
        @Suppress("USELESS_CAST") val max = if (constraints.hasBoundedWidth) constraints.maxWidth.toFloat() else (null as Float?)
        // The formulas are laid out at a size derived from the paragraph style, in the text
        // colour, limited to the width found above.
        val math = rememberMathContent(marked.formulas, mathFontSize(typography.paragraph, false), colors.text, max)
        // The math result decides whether the line heights must be relaxed before rendering.
        MarkdownDocument(marked, math, colors, typographyFor(math, typography), Modifier.fillMaxWidth(), components, padding, dimens)
    }
}

@Composable
// Inline formulas taller than the paragraph line height need text styles without a fixed line height.
private fun typographyFor(math: MathContent, typography: MarkdownTypography): MarkdownTypography {
    val line = typography.paragraph.lineHeight
    // The check applies only when both the line height and the placeholder height are in sp. For
    // example, a 20.sp line with a 26.sp placeholder needs natural lines, while an em or
    // unspecified height never does.
    val needed = line.isSp && math.inline.values.any {
        it.placeholder.height.isSp && it.placeholder.height.value > line.value
    }
    if (!needed) return typography
    // The relaxed copy is kept for as long as the same typography object comes in.
    return remember(typography) { typography.naturalLines() }
}

// Drops the fixed line height of the running-text styles.
private fun MarkdownTypography.naturalLines(): MarkdownTypography {
    // Only the running-text styles lose their line height; the headings, code, inline code and
    // link styles keep theirs.
    fun TextStyle.natural() = copy(lineHeight = TextUnit.Unspecified)
    // The arguments are positional, so their order has to match the constructor's parameter order.
    return DefaultMarkdownTypography(
        h1,
        h2,
        h3,
        h4,
        h5,
        h6,
        text.natural(),
        code,
        inlineCode,
        quote.natural(),
        paragraph.natural(),
        ordered.natural(),
        bullet.natural(),
        list.natural(),
        textLink,
        table.natural(),
    )
}

/**
 * Renders one text part with the library's Markdown, using the given math layout for inline
 * formulas and the chat annotator.
 */
@Composable
private fun MarkdownDocument(
    marked: MarkdownMath.Marked,
    math: MathContent,
    colors: MarkdownColors,
    typography: MarkdownTypography,
    modifier: Modifier,
    components: MarkdownComponents,
    padding: MarkdownPadding,
    dimens: MarkdownDimens,
) {
    val state = rememberMarkdownState(marked.markdown, immediate = true)
    // Inline code style with its background, which the annotator uses to show the source of a
    // formula that failed to render.
    val codeSpan = remember(typography, colors) {
        typography.inlineCode.copy(background = colors.inlineCodeBackground).toSpanStyle()
    }
    // Parts without formulas share the prebuilt annotator instead of building a new one on every
    // call.
    val annotator = if (marked.formulas.isEmpty()) {
        ChatMarkdownAnnotator
    } else {
        // A new annotator is built only when the marked text, the math result or the code style
        // changes.
        remember(marked, math, codeSpan) { chatMarkdownAnnotator(marked.formulas, math.failed, codeSpan) }
    }
    val emojiFont = emojiFamily
    val emojiCatalog = EmojiCatalogCache.value
    // A new emoji font, catalog or math layout restarts the document.
    key(emojiFont, emojiCatalog, math) {
        Markdown(
            state,
            colors,
            typography,
            modifier,
            padding = padding,
            dimens = dimens,
            annotator = annotator,
            extendedSpans = inlineCodeSpans(),
            inlineContent = markdownInlineContent(math.inline),
            components = components,
        )
    }
}

@Composable
private fun inlineCodeSpans(): MarkdownExtendedSpans = markdownExtendedSpans {
    // Remembered so the span painter survives recomposition.
    remember { ExtendedSpans(inlineCodePainter()) }
}

/**
 * Shared by the document's spans and by table cells, so inline code has the same rounded
 * background in both.
 */
fun inlineCodePainter(): RoundedCornerSpanPainter = RoundedCornerSpanPainter(
    cornerRadius = 5.sp,
    padding = RoundedCornerSpanPainter.TextPaddingValues(horizontal = 3.sp, vertical = 1.sp),
)

/**
 * Shows a code block with a header row holding the language and a copy button; tapping the button
 * puts the raw code on the clipboard and briefly shows a check mark.
 */
@Composable
fun CopyableCode(
    code: String,
    language: String?,
    style: TextStyle,
) {
    val colors = LocalMarkdownColors.current
    val clipboard = LocalClipboardManager.current
    var copied by remember { mutableStateOf(false) }
    // The check mark falls back to the copy icon after a moment.
    LaunchedEffect(copied) {
        if (copied) {
            delay(1500)
            copied = false
        }
    }
    // Muted ink for the language label and the icon.
    val muted = colors.text.copy(alpha = 0.6f)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(LocalMarkdownDimens.current.codeBackgroundCornerSize))
            .background(colors.codeBackground),
    ) {
        // Keeps the header out of text selection, so selecting the message does not take in the
        // language label.
        DisableSelection {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .background(colors.text.copy(alpha = 0.05f))
                    .padding(start = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A missing language shows as empty text; weight(1f) lets the label take the free
                // space and pushes the button to the end.
                AppText(
                    text = language?.trim().orEmpty(),
                    modifier = Modifier.weight(1f),
                    color = muted,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = style.copy(fontSize = 12.sp, lineHeight = 16.sp),
                )
                // Copies the plain code string without any styling.
                IconButton(
                    onClick = {
                        clipboard.setText(AnnotatedString(code))
                        copied = true
                    },
                    modifier = Modifier.size(44.dp),
                ) {
                    // The icon and its description both follow copied, so accessibility services
                    // report the copy result.
                    Icon(
                        imageVector = if (copied) Icons.Outlined.Check else Icons.Outlined.ContentCopy,
                        contentDescription = if (copied) "Скопировано" else "Скопировать",
                        modifier = Modifier.size(18.dp),
                        tint = muted,
                    )
                }
            }
        }
        AppText(
            text = code,
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 10.dp),
            color = colors.text,
            // Ligatures off so code shows the characters as typed.
            style = style.copy(fontFeatureSettings = "liga 0, calt 0", lineBreak = LineBreak.Simple),
        )
    }
}

/**
 * The text of a fenced or indented code block without fences and indentation, or null when [node]
 * is not a code block or holds tokens this does not understand.
 */
fun codeSource(content: String, node: ASTNode): String? {
    // The node's children are its tokens: fence start, language, line breaks, content and the
    // closing fence.
    val kids = node.children
    val fence = node.type == MarkdownElementTypes.CODE_FENCE
    // Any node other than a fenced or indented code block gives null.
    if (!fence && node.type != MarkdownElementTypes.CODE_BLOCK) return null
    val known = setOf(
        MarkdownTokenTypes.CODE_FENCE_START,
        MarkdownTokenTypes.FENCE_LANG,
        MarkdownTokenTypes.EOL,
        MarkdownTokenTypes.CODE_FENCE_CONTENT,
        MarkdownTokenTypes.CODE_FENCE_END,
        MarkdownTokenTypes.WHITE_SPACE,
        MarkdownTokenTypes.CODE_LINE,
    )
    // An unexpected token type gives null; the components then show empty code and codeBlocks
    // leaves the block out.
    if (kids.any { it.type !in known }) return null
    val lines = if (fence) {
        // The first line break ends the opening fence line. A fence with no line break at all,
        // such as a lone opening fence at the end of the text, yields an empty string.
        val open = kids.indexOfFirst { it.type == MarkdownTokenTypes.EOL }
        if (open < 0) return ""
        // The body ends at the last closing fence after the opening line; an unclosed fence runs
        // to the last token.
        val close = kids.indexOfLast { it.type == MarkdownTokenTypes.CODE_FENCE_END }.takeIf { it > open } ?: kids.size
        kids.subList(open + 1, close)
    } else {
        kids
    }
    // Measures the whitespace in columns starting at the fence-start token's offset; fence content
    // lines lose up to that many columns. If the token starts with two spaces, a line "    x"
    // becomes "  x".
    val fenceIndent = kids.firstOrNull { it.type == MarkdownTokenTypes.CODE_FENCE_START }
        ?.let { indentColumns(content, it.startOffset) } ?: 0
    val out = StringBuilder()
    for (k in lines) {
        when (k.type) {
            // Line breaks are copied exactly, so "\r\n" stays as it is; whitespace tokens are
            // dropped.
            MarkdownTokenTypes.EOL -> out.append(k.getTextInNode(content))
            MarkdownTokenTypes.CODE_FENCE_CONTENT -> out.append(dropIndent(content, k.startOffset, k.endOffset, fenceIndent))
            // Indented code lines always lose up to four columns, the width of the indentation
            // that makes them code.
            MarkdownTokenTypes.CODE_LINE -> out.append(dropIndent(content, k.startOffset, k.endOffset, 4))
            else -> Unit
        }
    }
    // The line break before a closing fence belongs to the fence.
    if (fence && kids.any { it.type == MarkdownTokenTypes.CODE_FENCE_END }) {
        // "\r\n" is tested first so that both of its characters are removed together.
        if (out.endsWith("\r\n")) {
            out.setLength(out.length - 2)
        } else if (out.endsWith('\n') || out.endsWith('\r')) {
            out.setLength(out.length - 1)
        }
    }
    return out.toString()
}

// Column of [offset] within its line, with tab stops every four columns.
private fun columnAt(content: String, offset: Int): Int {
    var col = 0
    // Starts just after the previous line break, or at 0 on the first line. After two spaces the
    // column is 2; a tab then jumps it to 4, and a tab at column 4 jumps it to 8.
    for (i in content.lastIndexOf('\n', offset - 1) + 1 until offset) {
        col = if (content[i] == '\t') (col / 4 + 1) * 4 else col + 1
    }
    return col
}

/**
 * Columns covered by the spaces and tabs that start at offset, counted with tab stops; "\t" at the
 * start of a line counts 4 and " \t" also counts 4.
 */
private fun indentColumns(content: String, offset: Int): Int {
    var i = offset
    while (i < content.length && (content[i] == ' ' || content[i] == '\t')) i++
    return columnAt(content, i) - columnAt(content, offset)
}

/** The text between [start] and [end] with up to [columns] columns of leading indentation removed. */
fun dropIndent(content: String, start: Int, end: Int, columns: Int): String {
    // Starts from the real column of start, so tabs land on the same stops as in the full line.
    var col = columnAt(content, start)
    val target = col + columns
    var i = start
    // Stops at end, at the target column, or at the first character that is neither a space nor a
    // tab.
    while (i < end && col < target) {
        when (content[i]) {
            '\t' -> {
                // Example: starting at column 0 with two columns to remove, "\tx" reaches column
                // 4, past the target 2, so the result is two spaces followed by "x".
                val next = (col / 4 + 1) * 4
                // A tab reaching past the indentation leaves its remainder as spaces.
                if (next > target) return " ".repeat(next - target) + content.substring(i + 1, end)
                col = next
            }
            ' ' -> col++
            else -> return content.substring(i, end)
        }
        i++
    }
    // Once the target is reached, any further whitespace is kept as part of the code.
    return content.substring(i, end)
}

/** Where the markdown part being drawn starts in the whole text; null when that is not known. */
val LocalMarkdownPartStart = staticCompositionLocalOf<Int?> { null }

/** The chat's code, table and image components, with the notes' own check boxes, lists, paragraphs and quotes. */
internal fun chatMarkdownComponents(
    checkBox: MarkdownComponent,
    unorderedListItem: MarkdownComponent,
    paragraph: MarkdownComponent,
    blockQuote: MarkdownComponent,
): MarkdownComponents = markdownComponents(
    codeFence = ChatMarkdownComponents.codeFence,
    codeBlock = ChatMarkdownComponents.codeBlock,
    table = ChatMarkdownComponents.table,
    checkbox = checkBox,
    unorderedList = unorderedListItem,
    paragraph = paragraph,
    blockQuote = blockQuote,
)

/**
 * Replaces only code fences, code blocks and tables; everything else uses the library's default
 * components.
 */
private val ChatMarkdownComponents = markdownComponents(
    codeFence = { model ->
        CopyableCode(
            code = codeSource(model.content, model.node).orEmpty(),
            language = model.node.findChildOfType(MarkdownTokenTypes.FENCE_LANG)
                ?.getUnescapedTextInNode(model.content),
            style = model.typography.code,
        )
    },
    codeBlock = { model ->
        CopyableCode(codeSource(model.content, model.node).orEmpty(), null, model.typography.code)
    },
    table = { model ->
        ChatTable(model.content, model.node, model.typography.table)
    },
)

/**
 * Has no formulas and an empty code style, so only the tilde rule and the emoji handling of text
 * apply.
 */
private val ChatMarkdownAnnotator = chatMarkdownAnnotator(emptyMap(), emptySet(), SpanStyle())

/**
 * Used as the comfortable column width, which a column gets whenever space allows.
 */
internal val TableColumnMin = 96.dp

/**
 * Keeps a `~` outside strikethrough as text, replaces formula placeholders inside TEXT nodes with
 * inline math (or the formula source in [code] style when it failed to render), and appends words
 * with the emoji font.
 */
@Suppress("LongMethod")
private fun chatMarkdownAnnotator(
    formulas: Map<Char, MarkdownMath.Formula>,
    failed: Set<Char>,
    code: SpanStyle,
): MarkdownAnnotator = markdownAnnotator(markdownAnnotatorConfig(true)) { content, child ->
    when {
        // A tilde that is not part of strikethrough is appended as plain text; returning true
        // marks the node as handled, and false leaves it to the default annotation.
        child.type == GFMTokenTypes.TILDE && child.parent?.type != GFMElementTypes.STRIKETHROUGH -> {
            append(child.getTextInNode(content).toString())
            true
        }
        // The raw text is checked first, so TEXT nodes without placeholders fall through to the
        // plain case below.
        formulas.isNotEmpty() && child.type == MarkdownTokenTypes.TEXT &&
            child.getTextInNode(content).any { it in formulas } -> {
            val text = child.getUnescapedTextInNode(content)
            var cursor = 0
            // Each placeholder character flushes the text before it; if the third character is a
            // placeholder, "ab" is appended, then the formula, and the cursor moves to 3.
            text.forEachIndexed { index, c ->
                val formula = formulas[c] ?: return@forEachIndexed
                appendWords(this, text.substring(cursor, index))
                // A formula that failed to render shows its source in code style; any other is
                // inserted as inline content under the id mathId gives, with its source as the
                // alternate text.
                if (c in failed) {
                    withStyle(code) { append(formula.source) }
                } else {
                    appendInlineContent(mathId(c), formula.source)
                }
                cursor = index + 1
            }
            // Appends the text after the last formula, which may be empty.
            appendWords(this, text.substring(cursor))
            true
        }
        // Plain TEXT nodes get emoji fonting only.
        child.type == MarkdownTokenTypes.TEXT -> {
            appendWords(this, child.getUnescapedTextInNode(content))
            true
        }
        else -> false
    }
}

// Appends plain text with emoji switched to the emoji font.
private fun appendWords(
    builder: AnnotatedString.Builder,
    text: String,
) = builder.append(withEmojiFont(AnnotatedString(text)))

// Header and body rows as trimmed cells; rows shorter than the widest one are padded with empty cells.
internal fun tableRows(
    content: String,
    node: ASTNode,
    cell: (ASTNode, Boolean) -> AnnotatedString,
): List<List<AnnotatedString>> {
    // Only header and body rows are kept; any other child of the table node is dropped.
    val rows = node.children.mapNotNull { row ->
        val header = row.type == GFMElementTypes.HEADER
        if (!header && row.type != GFMElementTypes.ROW) {
            null
        } else {
            // Each CELL is annotated through the callback with its header flag, then trimmed.
            row.children.filter { it.type == GFMTokenTypes.CELL }.map { cell(it, header).trimmed() }
        }
    }
    // Zero when there are no rows.
    val columns = rows.maxOfOrNull { it.size } ?: 0
    // Example: with a 3-cell header, a 2-cell row gets one empty cell appended.
    return rows.map { row -> row + List(columns - row.size) { AnnotatedString("") } }
}

/**
 * Trims by subsequence so the cell's styles stay on the remaining text; "  a b " becomes "a b",
 * and an all-blank cell becomes empty.
 */
private fun AnnotatedString.trimmed(): AnnotatedString {
    val first = text.indexOfFirst { !it.isWhitespace() }
    if (first < 0) return AnnotatedString("")
    return subSequence(first, text.indexOfLast { !it.isWhitespace() } + 1)
}

// Natural widths when they fit; otherwise every column gets its comfortable width plus a share of the
// remaining space in proportion to how much more it wants.
internal fun tableColumnWidths(
    longest: IntArray,
    shortest: IntArray,
    available: Int,
    comfortable: Int,
    cap: Int,
): IntArray {
    // No column may be wider than cap.
    val maxW = IntArray(longest.size) { minOf(longest[it], cap) }
    // The floor is the comfortable width or the column's shortest width, whichever is larger, but
    // never more than the column's own maximum, so a narrow column is not padded out.
    val minW = IntArray(longest.size) { minOf(maxW[it], maxOf(minOf(shortest[it], cap), comfortable)) }
    // Example: longest [300, 100], shortest [50, 40], available 300, comfortable 96 and cap 300
    // give a maximum of [300, 100] with sum 400, which does not fit.
    if (maxW.sum() <= available) return maxW
    // When even the minimums do not fit they are returned as they are, and the table becomes wider
    // than the view.
    if (minW.sum() > available) return minW
    // For the example the minimums are [96, 96], leaving 108 pixels of room.
    val room = available - minW.sum()
    // Summed as Long so that room times a column's spread cannot overflow Int in the line below.
    val range = maxW.indices.sumOf { (maxW[it] - minW[it]).toLong() }
    // For the example, the spreads are 204 and 4 out of 208, giving [201, 98]; integer division
    // can leave a few pixels unused.
    return IntArray(maxW.size) { minW[it] + if (range > 0L) ((room.toLong() * (maxW[it] - minW[it]) / range).toInt()) else 0 }
}

/**
 * Lays out a GFM table as a grid whose column widths come from the cells' intrinsic widths, draws
 * a divider under every row but the last, and scrolls sideways when the columns are wider than the
 * space.
 */
@Composable
internal fun ChatTable(
    content: String,
    node: ASTNode,
    style: TextStyle,
) {
    val settings = annotatorSettings()
    val header = style.copy(fontWeight = FontWeight.Bold)
    // Header cells are annotated in bold; the rows are built again only when the content, node or
    // style changes.
    val rows = remember(content, node, style) {
        tableRows(content, node) { cell, isHeader ->
            content.buildMarkdownAnnotatedString(cell, if (isHeader) header else style, settings)
        }
    }
    // A table node with no header or body rows draws nothing.
    if (rows.isEmpty()) return
    // tableRows pads every row to the same size, so the first row gives the column count.
    val columns = rows.first().size
    val colors = LocalMarkdownColors.current
    val rule = MaterialTheme.colorScheme.outlineVariant
    BoxWithConstraints(modifier = Modifier.padding(vertical = 4.dp)) {
        // Width available before horizontal scrolling lifts the limit.
        val available = constraints.maxWidth
        val scroll = rememberScrollState()
        val dimens = LocalMarkdownDimens.current
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(dimens.tableCornerSize))
                .background(colors.tableBackground)
                .sideways(scroll, false),
        ) {
            Layout(
                measurePolicy = remember(columns, available, rows) {
                    // Cells arrive row by row; each row is as tall as its tallest cell.
                    object : MeasurePolicy {
                        override fun MeasureScope.measure(
                            measurables: List<Measurable>,
                            constraints: Constraints,
                        ): MeasureResult {
                            val count = rows.size
                            val longest = IntArray(columns)
                            val shortest = IntArray(columns)
                            // Cells come row by row, so the index modulo the column count is the
                            // column; each column keeps its widest maximum and minimum intrinsic
                            // widths.
                            measurables.forEachIndexed { i, cell ->
                                val c = i % columns
                                longest[c] = maxOf(longest[c], cell.maxIntrinsicWidth(Constraints.Infinity))
                                shortest[c] = maxOf(shortest[c], cell.minIntrinsicWidth(Constraints.Infinity))
                            }
                            // The cap is the available width, so no single column is wider than
                            // the view.
                            val widths = tableColumnWidths(longest, shortest, available, TableColumnMin.roundToPx(), available)
                            // Each row's height is the tallest cell's height at the width its
                            // column was given.
                            val heights = IntArray(count) { r ->
                                (0 until columns).maxOfOrNull { c ->
                                    measurables[r * columns + c].minIntrinsicHeight(widths[c])
                                } ?: 0
                            }
                            // Every cell is measured to exactly its column width and row height,
                            // so backgrounds and dividers line up.
                            val placeables = measurables.mapIndexed { i, cell ->
                                cell.measure(Constraints.fixed(widths[i % columns], heights[i / columns]))
                            }
                            // The total width may exceed the available width; the horizontal
                            // scroll handles the overflow.
                            return layout(widths.sum(), heights.sum()) {
                                var y = 0
                                for (r in 0 until count) {
                                    var x = 0
                                    for (c in 0 until columns) {
                                        placeables[r * columns + c].place(x, y)
                                        x += widths[c]
                                    }
                                    y += heights[r]
                                }
                            }
                        }
                    }
                },
                content = {
                    rows.forEachIndexed { r, rowCells ->
                        val isHeader = r == 0
                        // The last row gets no divider, so no rule sits on the table's bottom
                        // edge.
                        val last = r == rows.lastIndex
                        rowCells.forEach { text ->
                            Box(
                                modifier = Modifier
                                    .drawBehind {
                                        if (!last) {
                                            // The header divider is 1 dp in the full rule colour
                                            // and the others are 0.5 dp at 60% alpha; each is
                                            // drawn half its width above the bottom so the stroke
                                            // stays inside the cell.
                                            val w = if (isHeader) 1.dp.toPx() else 0.5.dp.toPx()
                                            val color = if (isHeader) rule else rule.copy(alpha = 0.6f)
                                            drawLine(
                                                color = color,
                                                start = Offset(0f, size.height - w / 2),
                                                end = Offset(size.width, size.height - w / 2),
                                                strokeWidth = w,
                                            )
                                        }
                                    }
                                    .padding(horizontal = 10.dp, vertical = 7.dp),
                            ) {
                                // Each cell has its own span painter so that inline code in cells
                                // gets rounded backgrounds.
                                val spans = remember { ExtendedSpans(inlineCodePainter()) }
                                val emoji = rememberEmojiText(text)
                                // Spans are extended after emoji fonting and again whenever that
                                // text changes.
                                val styled = remember(emoji) { spans.extend(emoji) }
                                MarkdownBasicText(
                                    text = styled,
                                    style = if (isHeader) header else style,
                                    modifier = Modifier.drawBehind(spans),
                                    color = colors.text,
                                    inlineContent = LocalMarkdownInlineContent.current.inlineContent,
                                    onTextLayout = remember { { layout: TextLayoutResult -> spans.onTextLayout(layout) } },
                                )
                            }
                        }
                    }
                },
            )
        }
    }
}

/** The source of every code block in [md]. */
internal fun codeBlocks(md: String): List<String> = buildList {
    // Does not descend into code nodes, so each block is visited once even when it contains nested
    // nodes.
    fun walk(n: ASTNode) {
        if (n.type != MarkdownElementTypes.CODE_FENCE && n.type != MarkdownElementTypes.CODE_BLOCK) {
            n.children.forEach(::walk)
        } else {
            // Blocks with tokens codeSource does not understand are left out.
            codeSource(md, n)?.let(::add)
        }
    }
    // Parses a fresh GFM tree from md, independent of any rendered state.
    walk(MarkdownParser(GFMFlavourDescriptor()).buildMarkdownTreeFromString(md))
}

/**
 * The markdown colours of a message: its text in [textColor] (or [ink]); without one, the ink of
 * an outgoing or incoming bubble.
 */
@Composable
internal fun chatMarkdownColors(outgoing: Boolean = false, ink: Color = Color.Unspecified, textColor: Color = ink): MarkdownColors =
    markdownColor(textColor.takeIf { it.isSpecified } ?: bubbleInk(outgoing))

/** The markdown type scale of a message; the text colour comes with [chatMarkdownColors], whatever [ink] is. */
@Composable
internal fun chatMarkdownTypography(@Suppress("UNUSED_PARAMETER") ink: Color? = null): MarkdownTypography = markdownTypography()
